/*
 * Main screen of a VPN client. It reads server and network lists from JSON arrays supplied by the
 * base class, turns each server of the chosen category into an OpenVPN profile held by
 * ProfileManager, and starts InjectorService with the selected profile plus proxy, payload or SNI
 * settings written to ConfigUtil. The connection-type radio index selects both the network list
 * and which settings are sent. Status comes back in two ways: VpnStatus callbacks for OpenVPN
 * messages, and SSHTunnelCore.VPNListener callbacks that carry string resource ids. Each one
 * toggles the widgets and stores the last status in SharedPreferences so renderLastEvent can
 * restore it later. A background thread and a Timer refresh the graph and the traffic counters
 * once a second, so onResume and onDestroy must keep the listener and timer registrations in
 * balance.
 */
package soldavik.javacodez.openvpn;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.OnBoomListenerAdapter;
import com.sdsmdg.tastytoast.TastyToast;
import com.shashank.sony.fancydialoglib.Animation;
import com.shashank.sony.fancydialoglib.FancyAlertDialog;
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener;
import com.shashank.sony.fancydialoglib.Icon;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import soldavik.javacodez.openvpn.adapter.AdapterHelper;
import soldavik.javacodez.openvpn.helper.GeneratorHelper;
import soldavik.javacodez.openvpn.json.JsonManager;
import soldavik.javacodez.openvpn.openvpncore.InjectorService;
import soldavik.javacodez.openvpn.sshcore.SSHTunnelCore;
import soldavik.javacodez.openvpn.util.BuilderManager;
import soldavik.javacodez.openvpn.util.ConfigUtil;
import soldavik.javacodez.openvpn.util.Util;
import soldavik.javacodez.openvpn.util.ViewAnimation;
import soldavik.javacodez.openvpn.view.DataTransferGraph;
import soldavik.javacodez.openvpn.view.GraphHelper;
import soldavik.javacodez.openvpn.view.MaterialEditText;

import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import squadron.vpn.top.R;

/**
 * The activity itself is handed as the callback to SSHTunnelCore, VpnStatus, JsonManager's update
 * and duration helpers, and GeneratorHelper, so the overridden methods below are driven from
 * outside. The VpnStatus state callback hops to the UI thread before it touches any views.
 */
public class Main extends MainBase implements ActivityCompat.OnRequestPermissionsResultCallback,
														RadioGroup.OnCheckedChangeListener,
														SSHTunnelCore.VPNListener,
														JsonManager.ServerUpdate.OnUpdateListener,
														View.OnClickListener,
                                                        AdapterView.OnItemSelectedListener,
														VpnStatus.StateListener,
														VpnStatus.ByteCountListener,
														GeneratorHelper.CancelListener,
														BottomNavigationView.OnNavigationItemSelectedListener,
														JsonManager.ServerDuration.DurationListener {
	/**
	 * The thread's name works as its stop flag. liveData names it "started", onDestroy renames it
	 * "stopped", and DataUpdateRunnable checks the name once per loop.
	 */
	private Thread dataUpdate;
    private ProgressBar pb ;
    private BoomMenuButton bmb;

    private View bannerView;
    private View inflate;
	private View graphView;
	private TextView status;
	private EditText username;
    private EditText custom_payload_input;
    private MaterialEditText password;
    private Spinner category_spin;
	private Spinner server_spin;
    private Spinner network_spin;
	private Button connect, disconnect;
	private RadioGroup connect_type;
    private TextView upBytes, dlBytes, elapsedTime;
    private TextView prem, vip, priv;
    private LineChart mChart;

    private List<String> listNetwork;
    private List<JSONObject> listServer;
    private AdapterHelper.NetworkAdapter networkAdapter;
    private AdapterHelper.ServerAdapter serverAdapter;

    /**
     * A single editor is shared by every write in this class, and each put is followed by apply(),
     * so writes are stored asynchronously one at a time.
     */
    private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private GeneratorHelper gh;
	private Timer timer;
    private String USERNAME = "VPN_USERNAME";
    private String PASSWORD = "VPN_PASSWORD";
    private ToggleButton use_payload;
    /**
     * Used as a prefix with the category name appended, for example "SELECTED_SERVER" + "VIP".
     * This lets each category remember its own server position.
     */
    private String SELECTED_SERVER = "SELECTED_SERVER";
    private String SELECTED_NETWORK = "SELECTED_NETWORK";
    /**
     * Prefix combined with a server's Name, so the custom-payload toggle is remembered per server.
     */
    private String USE_PAYLOAD = "USE_PAYLOAD";
    /**
     * Created while the activity is being constructed on the main thread, so anything posted here
     * runs on the UI thread.
     */
    private Handler vHandler = new Handler();
    private TextView configVersion;
    private BottomNavigationView bottomNavi;
    private GraphHelper graph;

    DecimalFormat df = new DecimalFormat("#.##");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Keeps the keyboard closed when the screen opens, even though credential fields are
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //get Application Name
        final String getAppName = (String) getPackageManager().getApplicationLabel(getApplicationInfo());
        // check if the application label or package name has been modified
        if (!getAppName.equals(new AppSecurity().getName) || !getPackageName().equals(new AppSecurity().packagen)){
            new FancyAlertDialog.Builder(this)
                    .build()
                    .setIcon(R.drawable.ic_map_marker_circle,  Icon.Visible)
                    .setTitle("WARNING! APP MODIFIED")
                    .setMessage("Please Get back the Original files from it's Original Form of Application.")
                    .setPositiveButton("I'M A LEECHER!", new ExitListener())
                    .setAnimation(Animation.SLIDE)
                    .isCancellable(false)
                    .show();

        }

        // Must be assigned before the listeners and selection restores below, because several of
        // them read or write prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		
		// Registered once per creation. onDestroy clears the SSH listener by setting it to null.
		SSHTunnelCore.setVPNListener(this);
		VpnStatus.addStatusListener(this);

        category_spin = findViewById(R.id.category_spin);
        server_spin = findViewById(R.id.server_list);
		network_spin = findViewById(R.id.network_list);
		status = findViewById(R.id.status);
		username = findViewById(R.id.vpn_username);
		password = findViewById(R.id.vpn_password);
		connect = findViewById(R.id.connect_vpn);
		disconnect = findViewById(R.id.disconnect_vpn);
		use_payload = findViewById(R.id.custom_payload);
		connect_type = findViewById(R.id.connection_type);

        bottomNavi = findViewById(R.id.bottom_navi);
        graphView = findViewById(R.id.graphView);
		bannerView = findViewById(R.id.bannerView);
        configVersion = findViewById(R.id.config_version);
        upBytes = findViewById(R.id.upload);
		dlBytes = findViewById(R.id.download);
		elapsedTime = findViewById(R.id.duration);
		bmb = findViewById(R.id.bmb);
        assert bmb != null;
        // The order of these four builders gives the index that onBoomButtonClicked switches on,
        // from 0 to 3.
        bmb.addBuilder(BuilderManager.getHamButtonBuilder("Squadron vpn", "Squadron vpn Web Panel" ).normalImageRes(R.drawable.ic_book_open).pieceColorRes(R.color.soldavik_color1));
		bmb.addBuilder(BuilderManager.getHamButtonBuilder("Facebook Group", "Join Our Official Facebook Group").normalImageRes(R.drawable.ic_facebook).pieceColorRes(R.color.soldavik_color1));
		bmb.addBuilder(BuilderManager.getHamButtonBuilder("About SQUADRON VPN","Click here for More Information" ).normalImageRes(R.drawable.ic_info).pieceColorRes(R.color.soldavik_color1));
		bmb.addBuilder(BuilderManager.getHamButtonBuilder("Pricing Category","Check Server Pricing Availability" ).normalImageRes(R.drawable.newspaper).pieceColorRes(R.color.soldavik_color1));
		bmb.setOnBoomListener(new BoomListener());
        initComponent();
        // The order matters: loadServers maps position 0 to PREMIUM, 1 to VIP and 2 to PRIVATE,
        // and matches these exact strings against each server's Category field.
        String[] category = {"PREMIUM", "VIP", "PRIVATE"};
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.category_item, category);
        category_spin.setAdapter(adapter);
        
		// The list is shared with the adapter. Code always mutates it first and then calls
		// notifyDataSetChanged.
		listServer = new ArrayList<>();
		serverAdapter = new AdapterHelper.ServerAdapter(this, listServer);
		server_spin.setAdapter(serverAdapter);
	    
	    listNetwork = new ArrayList<>();
	    networkAdapter = new AdapterHelper.NetworkAdapter(this, listNetwork);
	    network_spin.setAdapter(networkAdapter);
        configVersion.setText(Util.getConfigVersion(this));
        // Connection type 2 uses the SSL network list and every other type uses the default list.
        // onCheckedChanged applies the same rule.
        if(ConfigUtil.getInstance(this).getConnectionType() == 2){
	    	loadSSLNetworks();
	    } else {
	    	loadDefaultNetwork();
	    }
	  	Util.disableShiftMode(bottomNavi);
		connect.setOnClickListener(this);
		disconnect.setOnClickListener(this);
		connect_type.setOnCheckedChangeListener(this);
		use_payload.setOnClickListener(this);
		
		category_spin.setOnItemSelectedListener(this);
        server_spin.setOnItemSelectedListener(this);
		network_spin.setOnItemSelectedListener(this);
        bottomNavi.setOnNavigationItemSelectedListener(this);
		
		// Restores the credentials that SaveInputListener stored; the default is empty text.
		username.setText(prefs.getString(USERNAME, ""));
        password.setText(prefs.getString(PASSWORD, ""));
        // Selecting the category leads to onItemSelected, which loads that category's servers and
        // restores the saved server position for it.
        category_spin.setSelection(prefs.getInt("Category", 0));
		network_spin.setSelection(prefs.getInt(SELECTED_NETWORK, 0));
        ((RadioButton) connect_type.getChildAt(ConfigUtil.getInstance(this).getConnectionType())).setChecked(true);
        mChart = findViewById(R.id.chart1);
        graph = GraphHelper.getHelper().with(this).color(getColor(R.color.graph_color)).chart(mChart);
        // Graph polling starts first. The stored last status is then rendered so the widgets match
        // a connection that may already be running.
        liveData();
        renderLastEvent();
    }


    /**
     * Index follows the builder order set up in onCreate. Index 3 opens the pricing dialog and
     * index 2 opens the about dialog.
     */
    private void onBoomButtonClicked(int index) {
        if (index == 0) {
            Toast.makeText(getApplicationContext(), "Squadron VPN ", Toast.LENGTH_LONG).show();
        } else if (index == 1) {
                viewWeb(getString(R.string.link_webpanel));
                Toast.makeText(getApplicationContext(), "Squadron VPN Facebook Group", Toast.LENGTH_LONG).show();
        } else if (index == 2) {
                Toast.makeText(getApplicationContext(), "About Squadron VPN", Toast.LENGTH_LONG).show();
                about();
        } else if (index == 3) {
                Toast.makeText(getApplicationContext(), "Pricing Category", Toast.LENGTH_LONG).show();
                showDurationDialog();
        }

    }

    /**
     * Wires the collapsible credentials section. It starts hidden (GONE), and the toggle, hide and
     * save buttons all collapse or expand it through toggleSectionInput.
     */
    private void initComponent() {
        nested_scroll_view = findViewById(R.id.nested_scroll_view);

        bt_toggle_input = findViewById(R.id.bt_toggle_input);
        bt_hide_input = findViewById(R.id.bt_hide_input);
        bt_save_input = findViewById(R.id.bt_save_input);

        // section input
        lyt_expand_input = findViewById(R.id.lyt_expand_input);
        lyt_expand_input.setVisibility(View.GONE);

        // expand and hide
        bt_toggle_input.setOnClickListener(new ToggleInputListener());
        bt_hide_input.setOnClickListener(new HideInputListener());
        bt_save_input.setOnClickListener(new SaveInputListener());
    }

    private NestedScrollView nested_scroll_view;

    private ImageButton bt_toggle_input;
    private Button bt_hide_input, bt_save_input;

    private View lyt_expand_input;

    /**
     * The direction comes from the arrow's rotation through toggleArrow. On expand, the section is
     * scrolled into view once the animation ends.
     */
    private void toggleSectionInput(View v) {
        boolean show = toggleArrow(v);
        if (show) {
            ViewAnimation.expand(lyt_expand_input, new  ExpandAnimationListener());
        } else {
            ViewAnimation.collapse(lyt_expand_input);
        }
    }

    /**
     * A rotation of 0 means collapsed: the arrow turns to 180 and true (expand) is returned. Any
     * other angle turns it back to 0 and returns false. The rotation is read immediately while the
     * turn takes 200 ms, so a second tap during the turn sees a non-zero angle and collapses.
     */
    public boolean toggleArrow(View view) {
        if (view.getRotation() == 0) {
            view.animate().setDuration(200).rotation(180);
            return true;
        } else {
            view.animate().setDuration(200).rotation(0);
            return false;
        }
    }

    // the update thread runs until it is renamed to "stopped"
    public void liveData() {
        // Each call creates a new thread. Only the latest one is referenced, and only that one can
        // be stopped through its name.
        dataUpdate = new Thread(new DataUpdateRunnable());
        dataUpdate.setName("started");
        dataUpdate.start();
    }

	/**
	 * The type is the child's position in the group, not its view id, so the order of the radio
	 * buttons in the layout defines the types. The list is cleared first because loadSSLNetworks
	 * appends without clearing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
			case R.id.connection_type:
				RadioButton r = group.findViewById(checkedId);
		        int checked = group.indexOfChild(r);
		        
		        if(checked == 2) {
		        	if(listNetwork.size() > 0){listNetwork.clear();networkAdapter.notifyDataSetChanged();}
					loadSSLNetworks();
		        } else {
					if(listNetwork.size() > 0){listNetwork.clear();networkAdapter.notifyDataSetChanged();}
		        	loadDefaultNetwork();
		        }
		        // Persisted so that onCreate, renderLastEvent and show_stats can tell which kind
		        // of connection is active.
		        ConfigUtil.getInstance(this).setConnectionType(checked);
				break;
		}
	}

    /**
     * Always returns true, so the tapped item is shown as selected even after finish().
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_update:
                Toast.makeText(getApplicationContext(), "Config Update Options", Toast.LENGTH_LONG).show();
                checkUpdates();
                break;
            case R.id.admin1:
                Toast.makeText(getApplicationContext(), "Rules and Regulations", Toast.LENGTH_LONG).show();
                admins();
                break;
            case R.id.menu_exit:
                Toast.makeText(getApplicationContext(), "Exit Sucessfully", Toast.LENGTH_LONG).show();
                finish();
                break;
        }
        return true;
    }

    /**
     * Builds a fresh dialog each time and repoints the prem, vip, priv and pb fields at its views.
     * Later onShowDuration or onError callbacks therefore update the most recently opened dialog.
     * The placeholders stay until one of those callbacks arrives.
     */
    private void showDurationDialog() {
    final View view = getLayoutInflater().inflate(R.layout.duration_dialog, null);
	prem = view.findViewById(R.id.premium_duration);
    vip = view.findViewById(R.id.vip_duration);
    priv = view.findViewById(R.id.private_duration);
    pb = view.findViewById(R.id.duration_progress);
    Button btn_refresh = view.findViewById(R.id.refresh_duration);
    Button btn_hide = view.findViewById(R.id.hide_duration);

    prem.setText("--/--");
    vip.setText("--/--");
    priv.setText("--/--");
    pb.setVisibility(View.VISIBLE); // set progressbar animation visible

    final JsonManager.ServerDuration duration = new JsonManager.ServerDuration();
    duration.setListener(this);
    duration.setUserPass(username.getText().toString(), password.getText().toString());
    // An exception from start is ignored, which leaves the progress bar spinning and the
    // placeholders showing.
    try { // refresh pricing list
        duration.start();
    }catch (Exception e){}
    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
    final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
    alertDialog.setView(view);
    // refresh button
    btn_refresh.setOnClickListener(new RefreshDurationListener(duration));
    //hide button
    btn_hide.setOnClickListener(new DismissDialogListener(alertDialog));
    //show dialog
    alertDialog.show();
       }
    
    /**
     * Success path of ServerDuration: hides the progress and shows the three values as they were
     * received.
     */
    @Override
	public void onShowDuration(JsonManager.ServerDuration.Duration duration) {
		pb.setVisibility(View.GONE); // hide the progressbar
		prem.setText(duration.premium);
		vip.setText(duration.vip);
		priv.setText(duration.priv);
	}

	/**
	 * Failure path: the three fields get fixed text and the error message is shown as a toast.
	 */
	@Override
	public void onError(String error_message) {
		pb.setVisibility(View.GONE); // hide the progressbar
		prem.setText("120Php/Month");
		vip.setText("120Php/Month");
		priv.setText("270Php/Month");
		showToast(error_message);
	}
	
	private void showLog(){
		int type = connect_type.getCheckedRadioButtonId();
		
        Intent i = new Intent();
		if(type == R.id.type_openvpn) {
			Class<?> log = null;
			try {
				log = Class.forName("de.blinkt.openvpn.activities.LogWindow");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			} i.setClass(this, log);
		} else {
			Class<?> log = null;
			try {
				log = Class.forName("soldavik.javacodez.openvpn.LogActivity");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			} i.setClass(this, log);
		} startActivity(i);
	}

    /**
     * A new ServerUpdate is created per call with this activity as its listener. The chosen item
     * index goes to UpdateOptionListener: 0 for online and 1 for offline.
     */
    public void checkUpdates() {
        JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(this);
        update.setURL("https://pastebin.com/raw/rAu4L4uZ");
        update.setUpdateListener(this);
        final CharSequence[] items = {"Online Update", "Offline Update"};
		AlertDialog.Builder updialog = new AlertDialog.Builder(this);
		updialog.setIcon(R.drawable.ic_update_dialog);
        updialog.setTitle("Update Options");
        updialog.setSingleChoiceItems(items, 0, new UpdateOptionListener(update))
		.setNegativeButton("Cancel", null);
		updialog.show();
    }

    /**
     * Request code 1 here matches case 1 in onRequestPermissionsResult. Once access is granted,
     * the picker opens from that callback instead.
     */
    private void startOfflineUpdate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else showFilePicker();
    }

    /**
     * Single-file selection rooted at external storage. The chosen path goes to
     * FileSelectedListener, which accepts only .js files.
     */
    private void showFilePicker() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(this, properties);
        dialog.setTitle("Select JsonFile");
        dialog.setDialogSelectionListener(new FileSelectedListener());
        dialog.setPositiveBtnName("Select File");
        dialog.setNegativeBtnName("Cancel");
        dialog.show();
    }

    /**
     * Only one permission is requested, so the loop normally runs once and either opens the picker
     * or shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            showFilePicker();
                        } else showToast("You need to Grant the permission to use Offline update");
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	/**
	 * Confirming rebuilds profiles and lists through ApplyUpdateListener. Cancelling deletes
	 * Servers.js from the app's files directory.
	 */
	@Override
	public void onShowUpdate(final String file) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Update Available");
        alert.setMessage("New Server and Network Update is Available: " + file + " Do you want to update this?");
        alert.setPositiveButton("Update", new ApplyUpdateListener());
        alert.setNegativeButton("Cancel", new CancelUpdateListener());
        alert.show();
	}

	@Override
	public void onNoUpdateAvailable(String versions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Update");
        builder.setMessage("Sorry there's no Update Available. Your current Server Version is " + versions);
        builder.setPositiveButton("Ok", null);
        builder.show();
	}
	
	/**
	 * Clears and then refills the list with each network's Name. A JSON error stops the loop at
	 * that entry, keeps the earlier names and shows the message as a toast.
	 */
	public void loadDefaultNetwork() {
        try {
			if (listNetwork.size() > 0) {listNetwork.clear();networkAdapter.notifyDataSetChanged();}
			JSONArray networks = getNetworksArray();
			for (int i=0; i<networks.length(); i++) {
				listNetwork.add(networks.getJSONObject(i).getString("Name"));
				networkAdapter.notifyDataSetChanged();
			}
        } catch (Exception e) {
            showToast(e.getMessage());
        }
	}

    /**
     * Appends without clearing, so callers must empty listNetwork first, as onCheckedChanged does.
     */
    private void loadSSLNetworks() {
		try {
			JSONArray networks = getSSLNetworksArray();
			for (int i = 0; i < networks.length(); i++) {
				listNetwork.add(networks.getJSONObject(i).getString("Name"));
				networkAdapter.notifyDataSetChanged();
			}
		} catch(Exception e) {
		    showToast(e.getMessage());
        }
    } 
    
    /**
     * The payload dialog opens only when the toggle is switched on. Switching it off does nothing
     * more here.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {  
            case R.id.custom_payload:
                if (use_payload.isChecked()) {
                	showCustomPayload();
                } break;
            case R.id.connect_vpn:
                prepareToStart();
                break;
            case R.id.disconnect_vpn:
            	stopVPN();
                break;
        }
    }

    /**
     * The network position is stored under a single key shared by the default and SSL lists, so
     * switching type restores the same index into the other list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {  
            case R.id.category_spin : 
            	// Servers are loaded before the saved position is restored, so the index applies
            	// to the category's new list.
            	loadServers(position);
				String category = (String) parent.getSelectedItem();
				server_spin.setSelection(prefs.getInt(SELECTED_SERVER + category, 0));
				editor.putInt("Category", position).apply();
        	    break;
            case R.id.server_list : 
            	String cat = (String) category_spin.getSelectedItem();
				// Stored per category, so returning to a category brings back its last server.
				editor.putInt(SELECTED_SERVER + cat, position).apply();
                try {
                	// The spinner items are the server JSON objects themselves. Their Name is the
                	// key for that server's remembered payload toggle.
                	JSONObject profile = (JSONObject) parent.getSelectedItem();
                	String uid = profile.getString("Name");
                    use_payload.setChecked(prefs.getBoolean(USE_PAYLOAD + uid, false));
                } catch (Exception e) {}
        	    break;
            case R.id.network_list :
            	editor.putInt(SELECTED_NETWORK, position).apply();
        	    break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Keeps the servers whose Category matches the index (0 PREMIUM, 1 VIP, 2 PRIVATE). Each kept
     * server becomes a VpnProfile named Name-Category, for example a server "S1" in "VIP" becomes
     * "S1-VIP". startVPN and GenerateKeyListener later look profiles up by that same name.
     */
    public void loadServers(int category) {
        try {
			if (listServer.size() > 0) {listServer.clear();serverAdapter.notifyDataSetChanged();}
			ArrayList<JSONObject> servers = new ArrayList<>();
            JSONArray server = getServersArray();
            if (servers.size() > 0) {servers.clear();}
			
			for (int i=0; i<server.length(); i++) {
					JSONObject profile = server.getJSONObject(i);
					String cat = profile.getString("Category");
					if (profile.has("Category")) { 
					if(category == 0) { 
						if (cat.equals("PREMIUM")){
							servers.add(profile);
						}
					} else if(category == 1) {
						if (cat.equals("VIP")){
							servers.add(profile);
						}
					} else if(category == 2){ 
						if(cat.equals("PRIVATE")){
							servers.add(profile);
						}
					}
				}
			}
			
			for(JSONObject prof: servers) {
				String uid = prof.getString("Name");
				// The raw config template is parsed again for each server so every profile is
				// built from its own parse result.
				ConfigParser cp = new ConfigParser();
				InputStreamReader config = new InputStreamReader(getResources().openRawResource(R.raw.config));
				cp.parseConfig(config);
				config.close();
				VpnProfile vpnProfile = cp.convertProfile();
				// Copies the server's address and port into the first connection and turns on LZO
				// for this profile.
				vpnProfile.mName = uid + "-" + prof.getString("Category");
				vpnProfile.mConnections[0].mServerName = prof.getString("IP");
				vpnProfile.mConnections[0].mServerPort = prof.getString("Port");
				vpnProfile.mUseLzo = true;
				getPM().saveProfile(this, vpnProfile);

				// The profile is added to the manager's list only when no profile with that name
				// exists, so reloading a category does not add it twice.
				if (getPM().getProfileByName(vpnProfile.mName) == null)
					getPM().addProfile(vpnProfile);
				
				getPM().saveProfileList(this);
				listServer.add(prof);
				serverAdapter.notifyDataSetChanged();
			}
			
			
        } catch(Exception e) {
		   showToast("Loading Servers Error: " + e.getMessage());
	}
} 

    /**
     * Request 1 is the VPN consent flow. Only RESULT_OK continues to startVPN; a refusal does
     * nothing.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch(request) {
        case 1:
        	if (result == Activity.RESULT_OK) {startVPN();}
            break;
        }
        super.onActivityResult(request, result, data);
    }
    
    /**
     * VpnService.prepare returns null once consent has been given. In that case the result handler
     * is called directly so both paths end in startVPN.
     */
    private void prepareToStart(){	   
	   	Intent intent = VpnService.prepare(this);
	   	if (intent != null) startActivityForResult(intent, 1);
	    else onActivityResult(1, Activity.RESULT_OK, null);
	}
	
	/**
	 * Marks the connected profile disconnected, lets the base class stop the connection for the
	 * checked type, then stops the stats and graph and unlocks the inputs.
	 */
	private void stopVPN(){
	getPM().setConntectedVpnProfileDisconnected(this);
		stopVPN(connect_type.getCheckedRadioButtonId());
		StatisticGraphData.getStatisticData().getDataTransferStats().stop();
		graph.stop();
		enabledWidgets(true);
	}
    
    /**
     * Looks up the profile by Name-Category, fills in the typed credentials and the default route,
     * and stores the per-server ports and payload choice. It then hands off to startInjector. A
     * missing profile or JSON field ends up in the catch and is shown as a toast.
     */
    private void startVPN() {
		try {
		    ConfigUtil cu = ConfigUtil.getInstance(this);
            JSONObject p = (JSONObject) server_spin.getSelectedItem();
            if (p != null){
            	String uid = p.getString("Name");
            	String category = p.getString("Category");
            	VpnProfile profile = getPM()
				.getProfileByName(uid + "-" + category);
				profile.mUsername = username.getText().toString();
				profile.mPassword = password.getText().toString();
				profile.mUseDefaultRoute = true;
				
                // Points OpenVPN at an HTTP proxy on the local host at InjectorService.PORT. The
                // custom config becomes the lines connect-retry 1, connect-retry-max 3 and this
                // http-proxy line, each followed by a newline.
                String startConf = String.format("http-proxy 127.0.0.1 %s", Integer.toString(InjectorService.PORT));
                profile.mConnections[0].mUseCustomConfig = true;
                profile.mConnections[0].mCustomConfiguration = String.format("%s\n%s\n%s\n",
                    "connect-retry 1", "connect-retry-max 3", startConf);

				getPM().saveProfile(this, profile);
				
                cu.setServerName(uid + "-" + category);
                cu.setSshPort(p.getString("SSHPort"));
                cu.setSslPort(p.getString("SSLPort"));
																								  
                cu.setIsCustomPayload(use_payload.isChecked());

                editor.putBoolean(USE_PAYLOAD + uid, use_payload.isChecked());
                editor.apply();
				
                 startInjector(profile);
            } else {
				showToast("No Server Selected!");
			} 
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Uses the same spinner position as an index into the SSL array. Returns null on any failure,
     * and startInjector checks for that before setting the SNI.
     */
    private JSONObject getSSLNetworkObject() {
        JSONObject profile = null;
        try {
            profile = getSSLNetworksArray().getJSONObject(network_spin.getSelectedItemPosition());
        } catch (Exception e) {}
        return profile;
    }

	/**
	 * VpnStatus may call this off the UI thread. The text shown is the last clean log message read
	 * inside StatsRunnable, not the state string passed in here.
	 */
	@Override
	public void updateState(String state, String logmessage, final int localizedResId, ConnectionStatus level) {
		runOnUiThread(new StatsRunnable(level));
	}

	/**
	 * Adds only the deltas to the cumulative transfer stats. StatsTimerTask reads these totals
	 * each second.
	 */
	@Override
    public void updateByteCount(long ins, long outs, long diffIns, long diffOuts) {
        StatisticGraphData.DataTransferStats dst = StatisticGraphData.getStatisticData().getDataTransferStats();
        dst.addBytesReceived(diffIns);
        dst.addBytesSent(diffOuts);
        DataTransferGraph.GraphData gData = new DataTransferGraph.GraphData();
        gData.setUp((int) outs, 0);
        gData.setDown((int) ins, 0);
    }
	
	/**
	 * SSH path: result is a string resource id, and 0 leaves the text unchanged. The id is stored
	 * as SSH_STATUS so renderLastEvent can replay it after the activity is recreated.
	 */
	@Override
	public void updateState(int result) {
        if (result != 0) {
            status.setText(result);
            editor.putInt("SSH_STATUS", result).apply();
        } switch (result) {
            case R.string.state_connecting:
            case R.string.state_auth:
            case R.string.state_reconnecting:
                enabledWidgets(false);
                showBanner(false);
                break;
            case R.string.state_connected:
                TastyToast.makeText(this, "Connected Success", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show();
                enabledWidgets(false);
                showBanner(false);
                break;
            case R.string.state_disconnected:
            case R.string.state_auth_failed:
                StatisticGraphData.DataTransferStats dataTransferStats = StatisticGraphData.getStatisticData()
                    .getDataTransferStats();
                dataTransferStats.stop();
                graph.stop();
                enabledWidgets(true);
                showBanner(true);
                break;
            default:
                break;
        }
}

    /**
     * Type 0 restores the stored OpenVPN message. Other types replay the stored SSH state id,
     * which defaults to disconnected, through the same branches as updateState.
     */
    private void renderLastEvent() {
        int status = prefs.getInt("SSH_STATUS", R.string.state_disconnected);
        if (ConfigUtil.getInstance(this).getConnectionType() == 0)
            this.status.setText(prefs.getString("OPENVPN_STATUS", ""));
        else {
            this.status.setText(status);
            switch (status) {
                case R.string.state_connecting:
                case R.string.state_auth:
                case R.string.state_reconnecting:
                    enabledWidgets(false);
                    showBanner(false);
                    break;
                case R.string.state_connected:
                    TastyToast.makeText(this, "Connected Success", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show();
                    enabledWidgets(false);
                    showBanner(false);
                    break;
                case R.string.state_disconnected:
                case R.string.state_auth_failed:
                    enabledWidgets(true);
                    StatisticGraphData.DataTransferStats dst = StatisticGraphData.getStatisticData().getDataTransferStats();
                    dst.stop();
                    graph.stop();
                    showBanner(true);
                    break;
                 default:
                    break;
            }
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {}

    /**
     * Fields are prefilled from prefs. Advance opens the generator, Save stores the value, and
     * both Cancel and a back-press uncheck the payload toggle.
     */
    private void showCustomPayload() {
        View inflate = getLayoutInflater().inflate(R.layout.custom_payload, null);
        custom_payload_input = inflate.findViewById(R.id.custom_payload_input);
        EditText custom_sni_input = inflate.findViewById(R.id.custom_sni_input);
        Button advance = inflate.findViewById(R.id.custom_btn_advance);
        Button cancel = inflate.findViewById(R.id.custom_btn_cancel);
        Button save = inflate.findViewById(R.id.custom_btn_save);

        final ConfigUtil configUtil = ConfigUtil.getInstance(this);

        custom_payload_input.setText(prefs.getString("custom_payload_input", ""));
        custom_sni_input.setText(prefs.getString("custom_sni_input", ""));

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        final AlertDialog dialog = alertDialogBuilderUserInput.create();
        dialog.setTitle("Custom");
        dialog.setView(inflate);

        advance.setOnClickListener(new GenerateKeyListener(dialog));
        save.setOnClickListener(new SaveCustomListener(custom_sni_input, dialog, configUtil));
        cancel.setOnClickListener(new CancelPayloadListener(dialog));
        dialog.setOnCancelListener(new PayloadDismissListener());
        dialog.show();
    }

    /**
     * Called by GeneratorHelper. Cancelling unchecks the payload toggle and enables the network
     * spinner again. Otherwise the toggle stays on, the network spinner is locked, and the field
     * shows the payload now held by ConfigUtil.
     */
    @Override
    public void onCancel(boolean cancel) {
    	use_payload.setChecked(!cancel);
    	network_spin.setEnabled(cancel);
    if (!cancel) custom_payload_input.setText(ConfigUtil.getInstance(this).getPayload());
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                about(); break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * An empty link gives a toast instead of a VIEW intent.
	 */
	public void viewWeb(String webs) {
		if (webs.isEmpty()) {
			showToast("Link is empty!");
		} else {
			Intent weblink = new Intent(Intent.ACTION_VIEW, Uri.parse(webs));
			startActivity(weblink);
	   }
    }
	
	public void admins() {
        final View inflate = getLayoutInflater().inflate(R.layout.admins, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(inflate);
        builder.show();
    }
	
	public void about() {
		final View inflate = getLayoutInflater().inflate(R.layout.about_app, null);
        TextView size = (TextView) inflate.findViewById(R.id.developer);
		size.setText("Squadron-VPN\u2122");
        int x = size.getVisibility();
			if (x == 8) { // GONE
			  finish();
			} else if (x == 4) { // INVISIBLE
			  finish();
			}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(inflate);
		builder.setPositiveButton("Ok", null);
        builder.show();		
	}

    /**
     * Three cases. With no custom payload and a type other than SSH/SSL, the payload comes from
     * the selected network and the proxy from the server's ProxySettings. With no custom payload
     * and SSH/SSL, the SNI comes from the selected SSL network. With a custom payload, ConfigUtil
     * keeps what the custom dialog or generator wrote. A settings error is only shown as a toast
     * and does not stop the start.
     */
    private void startInjector(VpnProfile vpnProfile) {
        try {

            ConfigUtil cu = ConfigUtil.getInstance(this);
		
			if(!use_payload.isChecked() && connect_type.getCheckedRadioButtonId() != R.id.type_ssh_ssl) {
				JSONObject p = (JSONObject) server_spin.getSelectedItem();
				JSONObject server = p.getJSONObject("ProxySettings");
				int network = network_spin.getSelectedItemPosition();
				String payload = getNetworksArray().getJSONObject(network).getString("Payload");
				
				String squid = server.getString("Squid");
                String squidPort = server.getString("Port");
                cu.setPayload(payload);
                cu.setProxy(squid);
                cu.setProxyPort(squidPort);
            } else if (!use_payload.isChecked()) {
				JSONObject n = getSSLNetworkObject();
                if (n != null)
                    cu.setSni(n.getString("SNIHost")); 
            }
        } catch (Exception e) { showToast("Start VPN Error: " + e.getMessage());
        }

        String username = this.username.getText().toString();
        String password = this.password.getText().toString();

        // Both credentials must be non-empty before the service starts. It receives the START
        // action and the profile's UUID, and the inputs are locked until a disconnect state
        // arrives.
        if (username.isEmpty()) {
            showToast("Username is empty!");
        } else if (password.isEmpty()) {
            showToast("Password is empty!");
        } else {
            startService(new Intent(this, InjectorService.class)
				.setAction("START")
				.putExtra("UUID", vpnProfile.getUUIDString()));
            enabledWidgets(false);
        }
    }
    
    /**
     * Acts only for connection type 0. It stores the message as OPENVPN_STATUS for
     * renderLastEvent, and locks or unlocks the widgets by level; no-network keeps them locked.
     */
    private void show_stats(String message, ConnectionStatus level) {
		if (message != null && ConfigUtil.getInstance(this).getConnectionType() == 0) {
			status.setText(message);
			editor.putString("OPENVPN_STATUS", message).apply();
            if (level == ConnectionStatus.LEVEL_START ||
                level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                level == ConnectionStatus.LEVEL_VPNPAUSED) {
                enabledWidgets(false);
                showBanner(false);
            } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
                TastyToast.makeText(this, "Connected Success", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show();
                enabledWidgets(false);
                showBanner(false);
            } else if (level == ConnectionStatus.LEVEL_NONETWORK) {
                enabledWidgets(false);
            } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED ||
                level == ConnectionStatus.LEVEL_NOTCONNECTED) {
				getPM().setConntectedVpnProfileDisconnected(this);
                enabledWidgets(true);
                showBanner(true);
            }
		}
}

	/**
	 * true means idle: Connect shown, graph hidden, inputs editable. false means a connection is
	 * starting or running: Disconnect and graph shown, every input disabled.
	 */
	private void enabledWidgets(boolean enable) {
        if(enable) {
			graphView.setVisibility(View.GONE);
            connect.setVisibility(View.VISIBLE);
            disconnect.setVisibility(View.GONE);
        } else {
			graphView.setVisibility(View.VISIBLE);
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < connect_type.getChildCount(); i++) {
            connect_type.getChildAt(i).setEnabled(enable);
        }

        username.setEnabled(enable);
        password.setEnabled(enable);
        use_payload.setEnabled(enable);
        bt_toggle_input.setEnabled(enable);
        server_spin.setEnabled(enable);
        network_spin.setEnabled(enable);
        category_spin.setEnabled(enable);
    }

	private ProfileManager getPM() {
		return ProfileManager.getInstance(this);
	}

    /**
     * The state and byte listeners are added again on every resume. Any previous timer is
     * cancelled so only one stats task refreshes the counters, starting immediately and then every
     * 1000 ms.
     */
    @Override
    protected void onResume() {
		VpnStatus.addStateListener(this);
		VpnStatus.addByteCountListener(this);
        doBind();
        if (InjectorService.isRunning) {
            enabledWidgets(false);
        } else {
			enabledWidgets(true);
		}
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new StatsTimerTask(), 0, 1000); // 1 sec interval
        super.onResume();
    }

    /**
     * Renaming the thread ends its loop within one sleep period. Exceptions are ignored so
     * super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
		try {
			doUnbind();
			VpnStatus.removeStateListener(this);
			VpnStatus.removeByteCountListener(this);
            if (timer != null) timer.cancel();
            dataUpdate.setName("stopped");
            SSHTunnelCore.setVPNListener(null);
		} catch(Exception e){}
        super.onDestroy();
    }

    private void showBanner(boolean show) {
    }

    /**
     * On Lollipop and later the task is finished and removed; on older versions the process is
     * killed. System.exit follows in both cases.
     */
    class ExitListener implements FancyAlertDialogListener {
        @Override public void OnClick() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
                finishAndRemoveTask();
            else android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Calls the adapter's default handling first and then hands the index to onBoomButtonClicked.
     */
    class BoomListener extends OnBoomListenerAdapter {
        @Override
        public void onClicked(int index, BoomButton boomButton) {
            super.onClicked(index, boomButton);
            onBoomButtonClicked(index);
        }
    }
	
    class ToggleInputListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            toggleSectionInput(bt_toggle_input);
        }
    }
	
    /**
     * Shares the toggle path, so it flips the section the same way the arrow does.
     */
    class HideInputListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            toggleSectionInput(bt_toggle_input);
        }
    }
	
    /**
     * Stores both credentials and then collapses the section through the same toggle.
     */
    class SaveInputListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String vpn_user = username.getText().toString();
            String vpn_pass = password.getText().toString();
            editor.putString(USERNAME, vpn_user).apply();
            editor.putString(PASSWORD, vpn_pass).apply();
            toggleSectionInput(bt_toggle_input);
        }
    }
	
    class ExpandAnimationListener implements ViewAnimation.AnimListener {
        @Override
        public void onFinish() {
            ViewAnimation.nestedScrollTo(nested_scroll_view, lyt_expand_input);
        }
    }
	
    /**
     * Posts a graph update to the UI thread once a second until the thread is renamed "stopped".
     * The graph runs only while InjectorService reports it is running.
     */
    class DataUpdateRunnable implements Runnable {
        @Override
        public void run() {
            while(!dataUpdate.getName().equals("stopped")) {
                vHandler.post(new GraphUpdateRunnable());
                try { Thread.sleep(1000);
				} catch (InterruptedException e) {
                    e.printStackTrace();
				}
				
            }
		}

		class GraphUpdateRunnable implements Runnable {
			@Override
			public void run() {
				if (InjectorService.isRunning) graph.start();
				else graph.stop();
			}
		}
	}
	
	/**
	 * Reuses the ServerDuration object from the open dialog. Start failures are ignored, and the
	 * progress bar is shown again until a callback hides it.
	 */
	class RefreshDurationListener implements View.OnClickListener {

        private final JsonManager.ServerDuration duration;

        public RefreshDurationListener(JsonManager.ServerDuration duration) {
            this.duration = duration;
	}
	
	@Override
	public void onClick(View v) {
		try { duration.start(); // refresh pricing list
                }catch (Exception e){}
                pb.setVisibility(View.VISIBLE); // set progressbar animation visible
                showToast("Please wait refreshing"); }
            }
	
	class DismissDialogListener implements View.OnClickListener {
	private final AlertDialog alertDialog;
        public DismissDialogListener(AlertDialog alertDialog) { this.alertDialog = alertDialog; }
        public void onClick(View v) { alertDialog.dismiss(); }
    }
	
	/**
	 * which is the position in the items array: 0 for Online Update and 1 for Offline Update. The
	 * dialog closes after either choice.
	 */
	class UpdateOptionListener implements DialogInterface.OnClickListener {

        private final JsonManager.ServerUpdate update;

        public UpdateOptionListener(JsonManager.ServerUpdate update) {
            this.update = update;
	}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: // online
                    update.start(); break;
                case 1: // offline
                    startOfflineUpdate(); break;

            } dialog.dismiss();
		}
    }

    /**
     * Each selected path ending in .js is passed to startImport. Any other path only produces a
     * toast.
     */
    class FileSelectedListener implements DialogSelectionListener {
        @Override
        public void onSelectedFilePaths(String[] files) {
           for (String file : files) {
                if(file.endsWith(".js")) {
					startImport(Main.this, file);
                } else showToast("The file extension must end with .js");
           }
        }
    }
	 
	 /**
	  * Removes every stored profile, then rebuilds the PREMIUM servers and the default network
	  * list from the updated data.
	  */
	 class ApplyUpdateListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {

            if(getPM().getProfiles().size() > 0) { // if profiles is not empty
                try {
                    for(VpnProfile p: getPM().getProfiles()) // remove all profile
                        getPM().removeProfile(Main.this, p);
                }catch (Exception e){}}
				loadServers(0); loadDefaultNetwork();
				showToast("Updated Successfully!");
                }
            }
	 
	 class CancelUpdateListener implements DialogInterface.OnClickListener {

        /**
         * The path is fixed when the listener is built, so clicking Cancel deletes Servers.js in
         * the files directory.
         */
        private final File file;

        public CancelUpdateListener() {
            file = new File(getFilesDir(), "Servers.js");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            file.delete();
        }
    }

    /**
     * Carries the level across the hop to the UI thread, where show_stats pairs it with the latest
     * log message.
     */
    class StatsRunnable implements Runnable {

        private final ConnectionStatus level;

        public StatsRunnable(ConnectionStatus level) {
            this.level = level;
	}

@Override
        public void run() {
            show_stats(VpnStatus.getLastCleanLogMessage(Main.this), level);
		}
	}
	
	/**
	 * Finds the profile for the selected server and opens GeneratorHelper with this activity as
	 * its cancel listener. The custom dialog stays shown behind it.
	 */
	class GenerateKeyListener implements View.OnClickListener {
	private final AlertDialog alertDialog;
		public GenerateKeyListener(AlertDialog alertDialog) { this.alertDialog = alertDialog; }
	@Override
	public void onClick(View v) {
		try{
			JSONObject p = (JSONObject) server_spin.getSelectedItem();
			String uid = p.getString("Name");
			String category = p.getString("Category");
			VpnProfile profile = getPM().getProfileByName(uid + "-" + category);

			gh = new GeneratorHelper(Main.this);
			gh.setCancelListener(Main.this);
			gh.setVpnProfile(profile);
			
                gh.show();
                alertDialog.show();
			} catch (Exception e) {
                showToast(e.getMessage());
			}
		}
    }

    /**
     * SSH/SSL saves only the SNI; every other type saves only the payload. Empty input produces a
     * toast and the dialog stays open.
     */
    class SaveCustomListener implements View.OnClickListener {

        private final AlertDialog dialog;
        private final EditText sniInput;
        private final ConfigUtil config;

        public SaveCustomListener(EditText sniInput, AlertDialog dialog, ConfigUtil config) {
            this.sniInput = sniInput;
            this.dialog = dialog;
            this.config = config;
        }

        @Override
        public void onClick(View v) {
            String payload = custom_payload_input.getText().toString();
            String sni = sniInput.getText().toString();
			if(connect_type.getCheckedRadioButtonId() == R.id.type_ssh_ssl) {
				if (sni.isEmpty()) {
					showToast("SNI Host cannot be empty!"); dialog.show();
				} else { editor.putString("custom_sni_input", sni).apply();
                    config.setSni(sni); dialog.dismiss();
				}
			} else {
				if (payload.isEmpty()) {
					showToast("Payload is empty!"); dialog.show();
				} else { config.setPayload(payload); editor.putString("custom_payload_input", payload).apply();
                    dialog.dismiss();
				}
			}
        }
    }

    /**
     * Cancelling leaves custom payload off, so startInjector falls back to the network's payload
     * or SNI.
     */
    class CancelPayloadListener implements View.OnClickListener {

        private final AlertDialog dialog;

        public CancelPayloadListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            use_payload.setChecked(false); dialog.dismiss();
        }
    }

    class PayloadDismissListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            use_payload.setChecked(false);
        }
    }

    /**
     * Runs on the Timer thread and posts to the UI thread. The elapsed time shows zeros unless the
     * stats report a live connection.
     */
    class StatsTimerTask extends TimerTask {

        class StatsUpdateRunnable implements Runnable {

            @Override
            public void run() {
                StatisticGraphData.DataTransferStats dataTransferStats = StatisticGraphData
                    .getStatisticData().getDataTransferStats();
                upBytes.setText(dataTransferStats.byteCountToDisplaySize(
                    dataTransferStats.getBytesSent(), false));
                dlBytes.setText(dataTransferStats.byteCountToDisplaySize(
                    dataTransferStats.getBytesReceived(), false));
                String timeString = "[00h:00m:00s]";
                if (dataTransferStats.isConnected())
                    timeString = dataTransferStats
                        .elapsedTimeToDisplay(dataTransferStats.getElapsedTime());
                elapsedTime.setText(timeString);
            }
        }

        @Override
        public void run() {
            runOnUiThread(new StatsUpdateRunnable());
        }
    }
}
