/*
 * Edits a VNC connection: onCreate reads the session from the intent, fills the form, hides
 * address and port for automatic connections, and shows the username row only when isWyseVNC is
 * set. The OS spinner's listener changes the username hint and visibility. Save builds a new
 * VNCSessionInfo from the form, keeping the host id, automatic flag and sort id of the loaded
 * connection. It then checks the host and port and stores the result through ConnectionManager
 * before finishing.
 */
package com.welletro.pocketcloudfree;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.VNCSessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.OperatingSystems;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

/**
 * Responsible for displaying and capturing VNC connection information.
 */
public class VncEditActivity extends AuthorizedActivity {

  private EditText                   nickname;
  private EditText                   address;
  private TextView                   addressLabel;
  private EditText                   username;
  private TextView                   usernameLabel;
  private EditText                   pass;
  private EditText                   port;

  private TextView                   portLabel;
  private TextView                   portDescription;

  private Button                     saveBtn;

  private Spinner                    operatingSystem;

  private VNCSessionInfo             connection;

  /**
   * Runs when the spinner selection changes, so setHint can override the username visibility
   * chosen in onCreate.
   */
  private AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
      setHint(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
      setHint(adapterView.getSelectedItemPosition());
    }
  };

  /**
   * OnClickListener that saves the connection then finishes the activity.
   */
  private View.OnClickListener onSave = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      VNCSessionInfo.Builder builder = new VNCSessionInfo.Builder();
      String uname = username.getText().toString().trim();

      // Host id and automatic flag come from the loaded connection, because the form has no fields
      // for them.
      builder.hostId(connection.hostId());
      builder.automatic(connection.automatic());

      // Automatic connections keep their stored port and name; the hidden address and port fields
      // are not read.
      if (connection.automatic()) {
        builder.port(connection.port());
        builder.name(connection.name());
      } else {
        // Stays -1 when parsing fails (empty or non-numeric text), so "abc" becomes -1 and is
        // rejected by the range check below with the invalid_port toast.
        int portInt = -1;
        try {
          portInt = Integer.valueOf((port.getText().toString().trim()));
        } catch (Exception e) {
          LogWrapper.e("Invalid port value!", e);
        }

        if (StringUtils.isEmpty(address.getText().toString().trim())) {
          showToast(R.string.address_required);
          LogWrapper.w("Invalid host, ignoring save.");
          return;
        }

        String nName = nickname.getText().toString().trim();
        // Whitespace is removed anywhere in the text, so " my host " becomes "myhost".
        String host = address.getText().toString().trim().replaceAll("\\s", "");

        // Default name: "alice@myhost" when a username is given, otherwise just "myhost".
        if (TextUtils.isEmpty(nName)) {
          builder.name(TextUtils.isEmpty(uname) ? host : uname + "@" + host);
        } else {
          builder.name(nName);
        }

        builder.address(host);

        // Accepts 0 to 65535 inclusive; on failure the method returns before anything is saved.
        if ((portInt >= 0) && (portInt <= 65535)) {
          builder.port(portInt);
        } else {
          showToast(R.string.invalid_port);
          LogWrapper.w("Invalid port, ignoring save.");
          return;
        }
      }

      builder.username(uname);
      // The password is stored as typed, without the trim applied to the other fields.
      builder.password(pass.getText().toString());
      // The spinner position is stored as the OS value and populateFields selects by that same
      // value, so positions must match the order of OperatingSystems.LIST.
      builder.operatingSystem(operatingSystem.getSelectedItemPosition());

      SessionInfo info = builder.build();
      // Copying the sort id keeps the edited connection in the same place in the list.
      info.setSortID(connection.getSortID());

      if (connection.automatic()) {
        info.put(SessionFields.wyseVNCEnabled, connection.isWyseVNC());
      }

      // validate returns a string resource id; only address_required stops the save, and every
      // other value saves and finishes.
      int check = info.validate();
      LogWrapper.w("Validate check returned " + check);
      switch (check) {
        case R.string.address_required:
          showToast(R.string.address_required);
          break;
        default:
          ConnectionManager.getInstance(VncEditActivity.this).save(info);
          finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // On non-phones the form is shown with the dialog theme and the tablet layout.
    if (DeviceUtils.isPhone()) {
      setContentView(R.layout.vnc_edit);
    } else {
      setTheme(android.R.style.Theme_Dialog);
      setContentView(R.layout.vnc_edit_tablet);
    }

    SessionInfo tmp = ConnectionUtils.getSessionInfo(getIntent());
    connection = tmp.getVNCSessionInfo();

    // A non-empty address means an existing connection is being edited; otherwise the layout's
    // title stays.
    if (!StringUtils.isEmpty(connection.address())) {
      ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
    }

    operatingSystem = (Spinner) findViewById(R.id.os);
    nickname = (EditText) findViewById(R.id.nickname);

    addressLabel = ((TextView) findViewById(R.id.address_label));
    address = (EditText) findViewById(R.id.address);

    usernameLabel = ((TextView) findViewById(R.id.username_label));
    username = (EditText) findViewById(R.id.username);
    username.setHint(R.string.optional);

    pass = (EditText) findViewById(R.id.password);

    portLabel = (TextView) findViewById(R.id.port_label);
    port = (EditText) findViewById(R.id.port);

    portDescription = (TextView) findViewById(R.id.port_description);

    saveBtn = (Button) findViewById(R.id.save);
    saveBtn.setOnClickListener(onSave);

    // Setup OS spinner
    ArrayAdapter<String> operatingSystemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, OperatingSystems.LIST);
    operatingSystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    operatingSystem.setAdapter(operatingSystemAdapter);
    operatingSystem.setOnItemSelectedListener(selectedListener);

    // For automatic connections the nickname is locked and the address and port inputs are hidden.
    if (connection.automatic()) {
      nickname.setEnabled(false);
      addressLabel.setVisibility(View.GONE);
      address.setVisibility(View.GONE);
      port.setVisibility(View.GONE);
      portLabel.setVisibility(View.GONE);
      portDescription.setVisibility(View.GONE);
    }

    if (connection.isWyseVNC()) {
      setUsernameVisibility(View.VISIBLE);
    } else {
      setUsernameVisibility(View.GONE);
    }

    populateFields();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returns true for every touch that reaches the activity, marking it consumed.
    return true;
  }

  /**
   * Updates the username hint and visibility for the OS selected in the spinner.
   */
  private void setHint(int os) {
    // Position 0 sets the "required" hint and shows the username only for isWyseVNC connections;
    // position 1 sets the vnc_macosx_user_hint and always shows it; any other position leaves the
    // hint and visibility as they were.
    switch (os) {
      case 0:
        // Set hint for user field
        username.setHint(R.string.required);
        if (connection.isWyseVNC()) {
          setUsernameVisibility(View.VISIBLE);
        } else {
          setUsernameVisibility(View.GONE);
        }
        break;
      case 1:
        username.setHint(R.string.vnc_macosx_user_hint);
        setUsernameVisibility(View.VISIBLE);
      default:
        // do nothing
    }
  }

  private void populateFields() {
    username.setText(connection.getUsername());
    address.setText(connection.address());
    pass.setText(connection.getPassword());
    // The port is written even for automatic connections, although those hide the field.
    port.setText(String.valueOf(connection.port()));
    nickname.setText(connection.name());
    // Changing the selection here can trigger selectedListener, which applies setHint for the
    // stored OS.
    operatingSystem.setSelection(connection.operatingSystem());
  }

  private void setUsernameVisibility(int v) {
    usernameLabel.setVisibility(v);
    username.setVisibility(v);
  }
}
