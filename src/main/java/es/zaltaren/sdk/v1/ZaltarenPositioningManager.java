package es.zaltaren.sdk.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>With this class you can retrieve the position of the user.
 * It also allows you to change the building where you want to retrieve positions.
 * It can also be configured if it should use WiFi, Bluetooth or the magnetometer.
 * To retrieve the positions you must implement a {@link es.zaltaren.sdk.v1.ZaltarenPoseReceiver#onPoseReceived(ZaltarenLocation)} callback.
 * This class has also a {@link es.zaltaren.sdk.v1.ZaltarenMotionReicever#onStatusReceived(float, float)} callback to receive the motion status</p>
 *
 * <p>The most simple example to initialize the PositioningManager (given a ZaltarenBuilding <code>building</code>) will have the following code:
 * <pre><code>
 *     ZaltarenPositioningManager positionManager = new ZaltarenPositioningManager();
 *     positionManager.initialize(this,building);
 *
 *     positionManager.setPoseReceiver(this);
 * </code></pre>
 * </p>
 *
 */
@Deprecated
public class ZaltarenPositioningManager {
	/**
	 * broadcastManager and serviceIntent stay null until initialize() gets past parsing the
	 * building URL, so every method that sends a command must first check initialized.
	 */
	private Context context;
	private Intent serviceIntent;
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver poseReceiver;
	private BroadcastReceiver statusReceiver;
	private BroadcastReceiver magAccReceiver;
	/**
	 * The listener fields are read on every broadcast, so they can be set or cleared at any time
	 * after initialize(). While one is null, that kind of message is dropped.
	 */
	ZaltarenPoseReceiver poseListener;
	ZaltarenMotionReicever motionListener;
	ZaltarenMagAccuracyListener magAccListener;
	/**
	 * initialized and running are only local flags. running changes when a command is sent, not
	 * when the service answers.
	 */
	private boolean initialized = false;
	private boolean running = false;

	/**
	 * Parse a positioning server URL and store its host and, if given, its port.
	 * @param serverUrl url of the positioning server
	 * @throws java.net.MalformedURLException the server URL is not valid
	 */
	private static void setServerUrl(String serverUrl) throws MalformedURLException {
		// Host and port are static fields of UdpConnection, so every manager instance shares one
		// positioning server.
		URL url = new URL(serverUrl);
		UdpConnection.host = url.getHost();
		// URL.getPort() returns -1 when the URL names no port, and then the earlier port is kept.
		// For example, a URL with port 8080 sets 8080, and a later URL with no port changes only
		// the host.
		if (url.getPort()>0)
			UdpConnection.port = url.getPort();
	}

	/**
	 * Send a value to the service.
	 * @param cmd id of the command to execute
	 * @param value value of the setting
	 * @return true if the value was sent. False if the SDK hasn't been initialized
	 */
	private boolean sendServiceValue(int cmd, boolean value) {
		// Returns before broadcastManager is used, because it is null until initialize() succeeds.
		if (!initialized) return false;
		// Uses the same action as sendCommand, with a boolean "value" extra added.
		Intent serviceaction = new Intent("ZALTAREN_SERVICE_ACTIONS");
		serviceaction.putExtra("command", cmd);
		serviceaction.putExtra("value", value);
		broadcastManager.sendBroadcast(serviceaction);
		return true;
	}

	/**
	 * There is no initialized check here, so callers must make sure initialize() succeeded first.
	 * Until then broadcastManager is null.
	 */
	private void sendCommand(String intent, int cmd) {
		Intent serviceaction = new Intent(intent);
		serviceaction.putExtra("command", cmd);
		broadcastManager.sendBroadcast(serviceaction);
	}

	/**
	 * <p>Initializes the Positioning Manager choosing which sensors are used</p>
	 * <p>Before use this example we must have before generate a ZaltarenBuilding and keep it in our controller</p>
	 *
	 * <pre><code>
	 *     ZaltarenPositioningManager positionManager = new ZaltarenPositioningManager();
	 *     positionManager.initialize(this, building, true, true, true);
	 * </code></pre>
	 *
	 * @param context the current working context (generally we can use "this" if we are in an Activity)
	 * @param building The ZaltarenBuilding of the place that we will use. Only its url is taken
	 * @param useWifi If set to true, the SDK will use Wi-Fi to calculate the position
	 * @param useBle If set to true, the SDK will use Bluetooth to calculate the position
	 * @param useMag If set to true, the SDK will use the magnetometer to calculate the position.
	 * @return true if initialized, false if the URL of the building is not a valid URL
	 *
	 * @see es.zaltaren.sdk.v1.ZaltarenBuilding
	 * @see #initialize(android.content.Context, ZaltarenBuilding)
	 */
	public boolean initialize(Context context, ZaltarenBuilding building, boolean useWifi, boolean useBle, boolean useMag)
	{
		// These flags are static on ZaltarenService. They are set before the URL is checked, so they
		// stay changed even when initialize() returns false.
		ZaltarenService.wifiScanEnabled = useWifi;
		ZaltarenService.bluetoothScanEnabled = useBle;
		ZaltarenService.magnetometerEnabled = useMag;
		return initialize(context, building);
	}

	/**
	 * <p>This is the most simple method to initialize the Positioning Manager</p>
	 * <p>The example to use this initialization is the following:</p>
	 *
	 * <p>Before use this example we must have before generate a ZaltarenBuilding and keep it in our controller</p>
	 *
	 *
	 * <pre><code>
	 *     ZaltarenPositioningManager positionManager = new ZaltarenPositioningManager();
	 *     positionManager.initialize(this,building);
	 * </code></pre>
	 *
	 * <p>The service is started and, one second later, the start command is sent to it.</p>
	 *
	 * @param context the current working context (generally we can use "this" if we are in an Activity)
	 * @param building  The ZaltarenBuilding of the place that we will use. Only its url is taken
	 *
	 * @return true if initialized, false if the URL of the building is not a valid URL
	 *
	 * @see es.zaltaren.sdk.v1.ZaltarenBuilding
	 * @see #initialize(android.content.Context, ZaltarenBuilding, boolean, boolean, boolean)
	 */
	public boolean initialize(Context context, ZaltarenBuilding building)
	{
		try {
			// context is stored even if parsing fails. In that case no receiver is registered and
			// initialized stays false.
			this.context = context;
			setServerUrl(building.getUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		this.broadcastManager = LocalBroadcastManager.getInstance(this.context);
		// A second initialize replaces the receivers of the first.
		if (poseReceiver != null) {
			broadcastManager.unregisterReceiver(poseReceiver);
			broadcastManager.unregisterReceiver(statusReceiver);
			broadcastManager.unregisterReceiver(magAccReceiver);
		}

		poseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(poseListener != null){
					ZaltarenLocation poseLocation = intent
							.getParcelableExtra("ZALTAREN_LOCATION");
					poseLocation.loadFromExtras();
					poseListener.onPoseReceived(poseLocation);
				}
			}
		};

		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if(motionListener != null){
					// Extras that are missing arrive as 0.
					motionListener.onStatusReceived(
							intent.getFloatExtra("motionprob", 0),
							intent.getFloatExtra("nac", 0)
							);
				}

			}
		};

		magAccReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (magAccListener != null)
					magAccListener.onAccuracyReceived(
							intent.getIntExtra("accuracy", 0),
							intent.getFloatExtra("orientation", 0),
							intent.getFloatExtra("intensity", 0)
					);
			}
		};

		// Each receiver gets only intents whose action equals its filter name exactly.
		broadcastManager.registerReceiver(poseReceiver, new IntentFilter("ZALTAREN_POSE"));
		broadcastManager.registerReceiver(statusReceiver, new IntentFilter("STATUS"));
		broadcastManager.registerReceiver(magAccReceiver, new IntentFilter("MAGACC"));

		this.serviceIntent = new Intent(this.context, ZaltarenService.class);
		// startService only asks for the service to start and returns before the service has run.
		this.context.startService(serviceIntent);

		// Set before the delayed start command goes out, so isRunning() is already true during
		// that first second.
		this.initialized = true;
		this.running = true;

		// new Handler() binds to the calling thread's Looper, so initialize() must run on a thread
		// that has one, such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Command 1 is the same command that start() sends.
				sendCommand("ZALTAREN_SERVICE_ACTIONS", 1);
			}
		}, 1000);

		return true;
	}

	/**
	 * <p>With this method we can change the building where we are getting the signal. The positioning server is taken from the url of the building</p>
	 *
	 * @param building The new building where the user has moved to
	 *
	 * @return true if the building was changed, false if the URL of the building is not a valid URL
     *
	 * @see es.zaltaren.sdk.v1.ZaltarenBuilding
	 */
	public boolean changeBuilding(ZaltarenBuilding building) {
		try {
			// Only the static server host and port change. No command is sent to the service, and
			// this also works before initialize().
			setServerUrl(building.getUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * With this method we can change the positioning server that we are going to use
	 *
	 * @param positioningaddress The URL of the new positioning server
	 *
	 * @return true if the server was changed, false if the address is not a valid URL
	 * @see es.zaltaren.sdk.v1.ZaltarenBuilding#getUrl() 
	 */
	public boolean changePositioningServer(String positioningaddress) {
		try {
			setServerUrl(positioningaddress);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * @return The current positioning server as host:port.
	 */
	public String getPositioningaddress() {
		// Host and port are joined by a colon. The port may come from an earlier URL if the latest
		// one had no port.
		return UdpConnection.host + ":" + UdpConnection.port;
	}

	/**
	 *
	 * <p>This method returns whereas the SDK is running to return position or not</p>
	 *
	 * @return Returns true if the SDK has been started by {@link #initialize(android.content.Context, ZaltarenBuilding)}, {@link #start()} or {@link #reset()}. False is returned if {@link #stop()} has been called before calling this method.
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * 
	 * <p>If the SDK hasn't been started and it was initialized correctly in the present App, you can call this method to start calculating positions. It will be started automatically, so you can ignore this method only if you call {@link #stop()} before</p>
	 *
	 * @return This method returns always true except if the {@link #initialize(android.content.Context, ZaltarenBuilding)} method was not called previously. In that case, false is returned. This method must be called only after initialize has been called successfully (returned true)
	 *
	 * @see #initialize(android.content.Context, ZaltarenBuilding)
	 * @see #stop()
	 * @see #isRunning()

	 */
	public boolean start()
	{
		if (!initialized) return false;
		running = true;
		sendCommand("ZALTAREN_SERVICE_ACTIONS", 1);
		return true;
	}

	/**
	 * <p>If the SDK has been started previously it stops it. <strong>If you stop the method, positions will be not returned</strong>.  For starting the SDK again use {@link #start()}</p>
	 *
	 * <p>If you do not want to retrieve the position use this method instead of {@link #destroy()}, so the SDK does not need to be initialized again</p>
	 *
	 * @return This method returns always true except if the {@link #initialize(android.content.Context, ZaltarenBuilding)} method was not called previously. In that case, false is returned. Alwais check you initialized the SDK before call this method.
	 *
	 * @see #initialize(android.content.Context, ZaltarenBuilding)
	 * @see #start()
	 * @see #destroy()
	 * @see #isRunning()

	 */
	public boolean stop()
	{
		if (!initialized) return false;
		running = false;
		// Command 3 is also sent by destroy(), through this method.
		sendCommand("ZALTAREN_SERVICE_ACTIONS", 3);
		return true;
	}

	/**
	 * <p>Sends a reset command to the positioning service and marks the SDK as running</p>
	 *
	 * @return This method returns always true except if the {@link #initialize(android.content.Context, ZaltarenBuilding)} method was not called previously. In that case, false is returned. This method must be called only after initialize has been called successfully (returned true)
	 * @see #initialize(android.content.Context, ZaltarenBuilding)
	 *
	 */
	public boolean reset()
	{
		if (!initialized) return false;
		running = true;
		// Command 2 is sent, and running is set true just as start() does.
		sendCommand("ZALTAREN_SERVICE_ACTIONS", 2);
		return true;
	}

	/**
	 * <p>This method destroys the SDK. <strong>It also stop the SDK</strong>, unregisters the receivers and stops the positioning service</p>
	 * <p>If the application needs the SDK again, the method  {@link #initialize(android.content.Context, ZaltarenBuilding)  } need be called again.</p>
	 * @see #initialize(android.content.Context, ZaltarenBuilding)
	 * @see #start()
	 * @see #stop()
	 * @see #isRunning()
	 */
	public void destroy()
	{
		// stop() returns false and sends nothing if initialize() never succeeded. Until the next
		// initialize, start(), stop() and reset() return false.
		stop();
		initialized = false;

		if (this.broadcastManager != null) {
			if (poseReceiver != null) broadcastManager.unregisterReceiver(poseReceiver);
			if (statusReceiver != null) broadcastManager.unregisterReceiver(statusReceiver);
			if (magAccReceiver != null) broadcastManager.unregisterReceiver(magAccReceiver);
		}

		// There is no service to stop if initialize() never succeeded.
		if (serviceIntent != null) context.stopService(serviceIntent);
	}

	/**
	 * <p>This is a callback that you have to implement to receive retrieved position</p>
	 *
	 * <p>When a position is received from the service, it is sent to the method implemented in the listener as a ZaltarenLocation object.</p>
	 *
	 * @param poseReceiver Class implementing the callback, or null to stop retrieving positions
	 *
	 */
	public void setPoseReceiver(final ZaltarenPoseReceiver poseReceiver) {
		// The pose receiver reads this field on each broadcast, so no re-registration is needed.
		this.poseListener = poseReceiver;
	}

	/**
	 * <p>This is a callback that you have to implement to receive motion status</p>
	 *
	 * @param listener Class implementing the callback, or null to stop retrieving status
	 *
	 */
	public void setMotionReceiver(final ZaltarenMotionReicever listener) {
		this.motionListener = listener;
	}

	/**
	 * <p>This is a callback that you have to implement to receive the magnetometer accuracy, orientation and intensity</p>
	 *
	 * @param listener Class implementing the callback, or null to stop retrieving them
	 *
	 * @see #setPoseReceiver(ZaltarenPoseReceiver)
	 */
	public void setMagAccuracyReceiver(final ZaltarenMagAccuracyListener listener) {
		this.magAccListener = listener;
	}

	/**
	 * <p>This method enables or disables Wi-Fi location by sending a command to the positioning service</p>
	 *
	 * @param use If this parameter is true, Wi-Fi will be used, else Wi-Fi will not be used to calculate the position
	 *
	 * @return If the ZaltarenPositioningManager is not initialized, it returns false (see {@link #initialize(android.content.Context, ZaltarenBuilding)}). In other case it returns always true
	 *
	 */
	public boolean useWifi(boolean use) {
		// Sends command 6 with the flag. ZaltarenService.wifiScanEnabled, which usingWifi() reads, is
		// not changed here.
		return sendServiceValue(6, use);
	}

	/**
	 * <p>This method enables or disables Bluetooth location by sending a command to the positioning service</p>
	 *
	 * @param use If this parameter is true, Bluetooth will be used, else Bluetooth will not be used to calculate the position
	 *
	 * @return If the ZaltarenPositioningManager is not initialized, it returns false (see {@link #initialize(android.content.Context, ZaltarenBuilding)}). In other case it returns always true
	 *
	 */
	public boolean useBle(boolean use) {
		return sendServiceValue(7, use);
	}

	/**
	 * <p>This method enables or disables location using the magnetometer by sending a command to the positioning service</p>
	 *
	 * @param use If this parameter is true, the magnetometer will be used, else magnetometer will not be used to calculate the position
	 *
	 * @return If the ZaltarenPositioningManager is not initialized, it returns false (see {@link #initialize(android.content.Context, ZaltarenBuilding)}). In other case it returns always true
	 *
	 */
	public boolean useMag(boolean use) {
		return sendServiceValue(8, use);
	}

	/**
	 * <p>This method enables or disables location using the compass by sending a command to the positioning service</p>
	 *
	 * @param use If this parameter is true, the compass be used, else compass will not be used to calculate the position
	 *
	 * @return If the ZaltarenPositioningManager is not initialized, it returns false (see {@link #initialize(android.content.Context, ZaltarenBuilding)}). In other case it returns always true
	 *
	 */
	public boolean useCompass(boolean use) {
		return sendServiceValue(9, use);
	}

	/**
	 * <p>This method says whereas the Wi-Fi positioning service is activated to calculate the position</p>
	 *
	 * <p><strong>Don't confuse this method with {@link #useWifi(boolean)} which enables and disables the service</strong>.</p>
	 *
	 * @return True if the Wi-Fi scanner is used, false if it is not used
	 * @see #useWifi(boolean)
	 */
	public boolean usingWifi() {
		// This flag is set only by the five-argument initialize() in this class, so it can differ
		// from what useWifi() last sent.
		return ZaltarenService.wifiScanEnabled;
	}

	/**
	 * <p>This method says whereas the bluetooth positioning service is activated to calculate the position</p>
	 *
	 * <p><strong>Don't confuse this method with {@link #useBle(boolean)} which enables and disables the service</strong>.</p>
	 *
	 * @return True if the bluetooth scanner is used, false if it is not used
	 * @see #useBle(boolean)
	 */
	public boolean usingBLE() {
		return ZaltarenService.bluetoothScanEnabled;
	}

	/**
	 * <p>This method says whereas the compass is activated to calculate the position</p>
	 *
	 * <p><strong>Don't confuse this method with {@link #useCompass(boolean)} </strong> which enables and disables the compass.</p>
	 *
	 * @return True if the compass is used, false if it is not used
	 * @see #useCompass(boolean)
	 */
	public boolean usingCompass() {
		return ZaltarenService.compassEnabled;
	}

	/**
	 * <p>This method says whereas the magnetometer service is activated to calculate the position</p>
	 *
	 * <p><strong>Don't confuse this method with {@link #useMag(boolean)} </strong> which enables and disables
	 * the magnetometer.</p>
	 *
	 * @return True if the magnetometer is used, false if it is not used
	 * @see #useMag(boolean)
	 */
	public boolean usingMag() {
		return ZaltarenService.magnetometerEnabled;
	}
}
