/*
 * Screen for creating or editing an automatic VNC connection: it shows username, password, label
 * and an operating-system spinner, then writes them back into one VncConnection and saves it. With
 * no cloud id extra it starts from a fresh instance from the default DAO. With an id it loads that
 * connection from the memory DAO and copies its fields into the views. The spinner position
 * doubles as the stored OS value, and position 1 is the only choice that shows the username field.
 * The screen closes only after the default DAO's save returns without throwing.
 */
package com.welletro.pocketcloudfree;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.OperatingSystems;
import com.welletro.pocketcloudfree.stats.Counters;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.vnc.VncConnection;
import com.welletro.pocketcloudfree.vnc.data.VncDaoFactory;

public class AutoVncEditActivity extends ParentActivity {
    /**
     * Set once in onCreate, either as a new instance or as the loaded one; onSave changes and
     * saves this same object.
     */
    private VncConnection connection;
    private EditText username;
    private EditText password;
    private EditText label;
    private Button saveBtn;
    private Spinner osSelector;

    private String cloudId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window calls come before setContentView, which requestWindowFeature requires.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Device type 1 gets the full-screen layout; any other value gets the tablet layout with
        // the dialog theme.
        if (Conf.ANDROID_DEVICE_TYPE == 1)
            setContentView(R.layout.auto_vnc_edit);
        else {
            setTheme(android.R.style.Theme_Dialog);
            setContentView(R.layout.tablet_auto_vnc_edit);
        }

        // Only the presence of this extra matters; its value is never read, and it changes nothing
        // but the title text.
        if (getIntent().getStringExtra("com.welletro.pocketcloudfree.cloud.edit") != null) {
            /* Update the title for edit operation. */
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
        }

        // Initializes the username/password / label text.
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        label = (EditText) findViewById(R.id.description);

        saveBtn = (Button) findViewById(R.id.save);
        saveBtn.setOnClickListener(onSave);

        osSelector = (Spinner) findViewById(R.id.auto_operatingSystem_spinner);
        final ArrayAdapter<String> operatingSystemAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, OperatingSystems.LIST);
        operatingSystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        osSelector.setAdapter(operatingSystemAdapter);
        // Position 1 shows the username field and its label; every other position hides both.
        osSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is Mac, which needs a username.
                if (position == 1) {
                    showUsernameField();
                } else {
                    hideUsernameField();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfree.cloud.id");

        try {
            // An empty or null id means create; any other value names the connection to edit.
            if (StringUtils.isEmptyOrNull(this.cloudId)) {
                // Creating a new connection.
                connection = VncDaoFactory.getDefaultDao(getApplicationContext()).newImpl();

                final DisplayMetrics metrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // New connections start at spinner position 0 with the username hidden.
                this.osSelector.setSelection(0);
                hideUsernameField();
            } else {
                // If getById yields null, the first dereference in loadCloud throws and the catch
                // below closes the screen.
                this.connection = VncDaoFactory.getMemoryDao(this).getById(this.cloudId);
                loadCloud();
            }
        }
        catch (Exception e) {
            // The failure is logged and the screen closes.
            LogWrapper.e("Failed to edit automatic vnc connection.", e);
            finish();
        }
    }

    /**
     * getOs is used directly as the spinner position, and onSave stores getSelectedItemPosition
     * back, so the value round-trips as long as OperatingSystems.LIST keeps its order.
     */
    private void loadCloud() {
        // Loading an existing connection info in the activity fields.
        this.username.setText(this.connection.getUsername());
        this.password.setText(this.connection.getPassword());
        this.label.setText(this.connection.getName());
        this.osSelector.setSelection(this.connection.getOs());

        if (this.connection.getOs() == 1) {
            showUsernameField();
        } else {
            hideUsernameField();
        }
    }

    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty username or password is stored as null; the username is trimmed, the
            // password is kept exactly as typed.
            if(TextUtils.isEmpty(username.getText()))
                connection.setUsername(null);
            else
                connection.setUsername(username.getText().toString().trim());

            if(TextUtils.isEmpty(password.getText()))
                connection.setPassword(null);
            else
                connection.setPassword(password.getText().toString());

            // The label is trimmed, and a blank result becomes null, so a label of only spaces
            // saves as no name.
            connection.setName(label.getText().toString().trim());
            if (connection.getName().equals("")) {
                connection.setName(null);
            }

            connection.setOs(osSelector.getSelectedItemPosition());

            try{
                // The counter key is built from the id and the automatic flag as they stand before
                // saving: id -1 with isAutomatic true gives vnc.connections.create.nat, id 5 with
                // it false gives vnc.connections.update.direct.
                Counters.increment("vnc.connections." + (connection.getId() >= 0 ? "update" : "create") +
                    (connection.isAutomatic() ? ".nat" : ".direct"));
                VncDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
            } catch (Exception e) {
                LogWrapper.e("Failed to save automatic VNC connection instance with error : " + e.getMessage());
                LogWrapper.exception(e);
                return;
            }
            // This runs only when saving succeeds; on failure the screen stays open with the edits.
            finish();
        }
    };

    /**
     * Hides both the field and its label; showUsernameField reverses the same pair.
     */
    private void hideUsernameField() {
        this.username.setVisibility(View.GONE);
        this.findViewById(R.id.username_label).setVisibility(View.GONE);
    }

    private void showUsernameField() {
        LogWrapper.i("Mac Operating system selected, showing username field.");
        this.username.setVisibility(View.VISIBLE);
        this.findViewById(R.id.username_label).setVisibility(View.VISIBLE);
    }
}
