/*
 * Shows a list of menu entries and, when one is tapped, runs the action at the same position and
 * then dismisses. Titles and actions live in two parallel lists matched only by index, so callers
 * must supply them in the same order. setTitles and setActions can replace either list later.
 * Titles are string resource ids resolved through the stored context.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class SessionAdditionalMenuDialog extends AlertDialog implements AdapterView.OnItemClickListener
{
    List<Runnable> listActions;
    ArrayAdapter<String> adapter;
    ListView list;
    Context context;
    
    public SessionAdditionalMenuDialog(Context c)
    {
        super(c);
        context = c;
        listActions = new ArrayList<Runnable>();
        // This constructor starts with no rows and no actions; setTitles and setActions fill them
        // in later.
        setupListView(null);
    }
    
    public SessionAdditionalMenuDialog(Context c, List<Runnable> actions, List<Integer> titles)
    {
        super(c);
        context = c;
        
        if(actions != null)
        {
            listActions = actions;
        }
        else 
        {
            listActions = new ArrayList<Runnable>();
        }
        
        setupListView(titles);
    }
    
    private void setupListView(List<Integer> titles)
    {
        list = new ListView(context);
        adapter = new ArrayAdapter<String>(context, R.layout.session_menu, R.id.title);
            
        if(titles != null && titles.size() > 0) 
        {
            for(int p : titles)
            {
                String str = context.getString(p);
                adapter.add(str);
            }
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setView(list);
    }
    
    public void setTitles(List<Integer> titles)
    {
        // A null or empty list leaves the current rows unchanged, so the menu cannot be cleared
        // through this method.
        if(titles != null && titles.size() > 0)
        {
            adapter.clear();
            for(int p : titles)
            {
                String str = context.getString(p);
                adapter.add(str);
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    public void setActions(List<Runnable> actions)
    {
        // A null list is ignored and the previous actions are kept.
        if(actions!=null)
        {
            listActions = actions;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // get(position) throws if there are more titles than actions; for example, with three
        // titles and two actions, tapping the third row throws. A null entry at a valid position
        // only logs.
        if(listActions.get(position) != null)
        {
            listActions.get(position).run();
        }
        else
        {
            LogWrapper.e("Event handler not initialized properly.");
        }
        // The menu closes whether or not an action ran.
        dismiss();
    }
}
