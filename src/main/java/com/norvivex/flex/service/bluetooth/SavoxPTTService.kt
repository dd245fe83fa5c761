/*
 * Connects to a Bluetooth accessory over an insecure RFCOMM socket and turns the text and byte
 * messages it sends into push-to-talk, emergency, channel-change and second-button actions.
 * connect() builds a ConnectThread, which opens the shared socket mmSocket and, once connected,
 * calls connected(); that starts a ConnectedThread, which reads chunks from the same socket and
 * passes each one to parseBytes(). start() and stop() close both threads and the socket.
 * setState() sends listener callbacks through the handler and registers the user observer while
 * connected. The second button's behaviour comes from shared preferences, read at construction and
 * again when they change.
 */
package com.norvivex.flex.service.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.ParcelUuid
import android.preference.PreferenceManager
import android.util.Log
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.channel_list.ChannelListFeature
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.history_list.HistoryListFeature
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.util.Arrays
import java.util.UUID

class SavoxPTTService(context: Context, private val mListener: IBTDeviceConnectionListener) : SharedPreferences.OnSharedPreferenceChangeListener {

    private val emergencyCallFeature = EmergencyFeatureHelper()
    private val individualCallFeature = FeatureHelper(IndividualCallFeature::class.java)
    private val historyListFeature = FeatureHelper(HistoryListFeature::class.java)

    private val userObserver = UserObserver()
    /**
     * Looked up once at construction and may be null, so every use goes through a null-safe call
     * and is skipped when the manager is absent.
     */
    private val channelManager:ChannelManager? = ServiceManagers.get(ChannelManager::class.java)
    private val channelListFeature = FeatureHelper(ChannelListFeature::class.java)

    /**
     * Created with Handler() in init, so it is bound to the looper of the constructing thread;
     * listener callbacks and second-button actions are posted here instead of running on the
     * reader threads.
     */
    private val mHandler: Handler
    private val mAdapter: BluetoothAdapter
    /**
     * Set by connect(); a null name reaches onBTConnected as "UNKNOWN" but reaches
     * onBTDisconnected unchanged.
     */
    var mDeviceName: String? = null

    private val pttManager: PttManager? = ServiceManagers.get(PttManager::class.java)

    /**
     * Shared between threads: the ConnectThread constructor assigns it, ConnectedThread reads its
     * input stream, and start(), connect() and stop() close it and set it to null.
     */
    private var mmSocket: BluetoothSocket? = null

    private var mConnectThread: ConnectThread? = null
    private var mConnectedThread: ConnectedThread? = null
    /**
     * Holds one of the STATE_ constants and changes only through setState().
     */
    private var mState: Int = 0

    val state: Int
        get() = mState

    /**
     * Read by parseBytes() to pick what the second button does; refreshed by applyPtt2Settings().
     */
    private var ptt2Action: String? = null
    private var ptt2ChannelName: String? = null
    /**
     * Resolved lazily from ptt2ChannelName on the first second-button press and reset whenever the
     * preferences change.
     */
    private var ptt2Channel: Channel? = null
    /**
     * The channel that was active before a second-button switch, so that the next primary PTT
     * message can rejoin it.
     */
    private var ptt1Channel: Channel? = null

    init {
        mHandler = Handler()
        mAdapter = BluetoothAdapter.getDefaultAdapter()
        mState = STATE_NONE

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.registerOnSharedPreferenceChangeListener(this)
        // Applied here so the second-button settings are in place before the first message
        // arrives.
        applyPtt2Settings(prefs)
    }

    //user observer
    inner class UserObserver: IUserObserver {

        @Volatile var ptt1Channel = 0
            private set
        @Volatile private var forceChannel = false

        private var oldChannel = 0

        /**
         * Acts only when the channel id changes (a missing channel counts as 0). For example, with
         * oldChannel 5 and setForceChannel() called, a move to 7 leaves ptt1Channel at 5 and
         * clears the flag; a later move to 9 sets it to 9. If the id stays the same, the flag is
         * kept.
         */
        override fun onCurrentUserUpdate() {
            val channelId = ServiceManagers.get(UserManager::class.java)?.currentUser?.channel?.id?:0
            if(oldChannel != channelId) {
                if(!forceChannel) {
                    ptt1Channel = channelId
                }
                forceChannel = false
            }
            oldChannel = channelId
        }

        fun setForceChannel() {
            forceChannel = true
        }

        override fun onListUpdated() {

        }

        override fun onUserAdd(user: User) {}
        override fun onUserRemove(user: User) {}
        override fun onUserUpdate(user: User) {}
    }


    /**
     * Returns early when the state is unchanged, so each listener callback fires once per
     * transition; STATE_CONNECTING is only stored and has no side effects.
     */
    @Synchronized
    private fun setState(state: Int) {
        if (mState == state) {
            return
        }
        Log.i(TAG, "=>setState" + state)
        mState = state

        if (mState == STATE_NONE) {
            ServiceManagers.unregisterObserver(userObserver)
            mHandler.post { mListener.onBTDisconnected(mDeviceName) }
        } else if (mState == STATE_CONNECTED) {
            val deviceName = mDeviceName ?: "UNKNOWN"
            mHandler.post { mListener.onBTConnected(deviceName) }

            ServiceManagers.registerObserver(userObserver)
        }
    }

    /**
     * Resets to idle: interrupts and drops both threads, closes the socket, and reports a
     * disconnect if the service was not already idle.
     */
    @Synchronized
    fun start() {

        if (mConnectThread != null) {
            mConnectThread!!.interrupt()
            mConnectThread = null
        }


        if (mConnectedThread != null) {
            mConnectedThread!!.interrupt()
            mConnectedThread = null
        }
        try {
            mmSocket?.close()
        } catch (e: IOException) {
            Log.e(TAG, "IOException e" + e)
        }
        mmSocket = null
        setState(STATE_NONE)
    }

    /**
     * True only when the device's UUID list contains MY_UUID_INSECURE; a null list returns false
     * at once.
     */
    fun isCanConnect(device: BluetoothDevice):Boolean {
        val uuids: Array<ParcelUuid>? = device.uuids ?: return false
        var mUuid : ParcelUuid? = null
        if(uuids != null) {
            for (i in uuids) {
                if(i.uuid == MY_UUID_INSECURE) {
                    mUuid = i
                    break
                }
            }
        }
        return mUuid != null
    }

    /**
     * Runs holding the monitor, including the two-second sleep after closing the old socket, so
     * other synchronized calls wait that long. If close() throws, the sleep is skipped. mmSocket
     * is cleared before the ConnectThread constructor assigns the new socket. The new thread
     * cannot enter its synchronized block until this method returns, so STATE_CONNECTING is always
     * set before connected() runs.
     */
    @Synchronized
    fun connect(device: BluetoothDevice) {

        mDeviceName = device.name
        if (mConnectThread != null) {
            mConnectThread!!.interrupt()
            mConnectThread = null
        }

        if (mConnectedThread != null) {
            mConnectedThread!!.interrupt()
            mConnectedThread = null
        }

        try {
            mmSocket?.close()
            Thread.sleep(2000)
        } catch (e: IOException) {
            Log.e(TAG, "IOException e" + e)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        mmSocket = null

        mConnectThread = ConnectThread(device)
        mConnectThread?.start()
        setState(STATE_CONNECTING)
    }

    /**
     * Called from ConnectThread while it holds the monitor. If socket creation failed, mmSocket is
     * null and the service goes back to STATE_NONE without starting a reader.
     */
    @Synchronized
    fun connected(device: BluetoothDevice) {

        mConnectThread = null
        mConnectedThread = null

        if (mmSocket == null) {
            setState(STATE_NONE)
            return
        }

        mConnectedThread = ConnectedThread()
        mConnectedThread?.start()

        setState(STATE_CONNECTED)
    }

    /**
     * ConnectThread.cancel() does nothing and ConnectedThread.cancel() only disposes the emergency
     * subscription, so closing the socket here is what ends a blocked read, which then throws
     * IOException. The later connectionLost() call is then a no-op because the state is already
     * STATE_NONE.
     */
    @Synchronized
    fun stop() {
        if (mConnectThread != null) {
            mConnectThread!!.cancel()
        }

        mConnectThread = null

        if (mConnectedThread != null) {
            mConnectedThread!!.cancel()
        }
        mConnectedThread = null
        try {
            mmSocket?.close()
        } catch (e: IOException) {
            Log.e(TAG, "IOException e" + e)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        mmSocket = null
        setState(STATE_NONE)
        System.gc()
    }

    /**
     * connectionFailed() and connectionLost() differ only in their log message; both return to
     * STATE_NONE.
     */
    private fun connectionFailed() {
        Log.e(TAG, "connectionFailed")
        setState(STATE_NONE)
    }

    private fun connectionLost() {
        Log.e(TAG, "connectionLost")
        setState(STATE_NONE)
    }


    /**
     * The constructor runs on the caller's thread inside connect() and publishes the socket to
     * mmSocket as well as keeping its own copy. If creation throws, both are null, connect() is
     * skipped through the safe call, and connected() then reports STATE_NONE.
     */
    inner class ConnectThread(private val mmDevice: BluetoothDevice) : Thread() {


        private val mSocketType: String
        private val mmThreadSocket: BluetoothSocket?

        init {
            mSocketType = "Insecure"
            var tmp: BluetoothSocket? = null

            val uuids: Array<ParcelUuid>? = mmDevice.uuids
            if (uuids != null)
                for (i in uuids)
                    Log.d(TAG, "uuids=" + i.uuid);

            try {
                tmp =  mmDevice.createInsecureRfcommSocketToServiceRecord(
                        MY_UUID_INSECURE)

            } catch (e: IOException) {
                Log.e(TAG, e.toString())
            }


            mmSocket = tmp
            mmThreadSocket = tmp
        }

        override fun run() {
            name = "BTConnectThread$mSocketType"

            // Discovery is cancelled before connecting because an ongoing scan slows down RFCOMM
            // connection attempts.
            mAdapter.cancelDiscovery()

            try {
                mmThreadSocket?.connect()
                // The two-second wait after a successful connect delays the hand-off to
                // connected(). An interrupt here, from start() or connect(), is caught and falls
                // through to the ownership check below.
                sleep(2000)
            } catch (e: InterruptedException) {
                Log.i(TAG, "Connect Interrupt2")
            } catch (e: IOException) {
                Log.e(TAG, "Connect failed 3451$e")
                try {
                    mmThreadSocket?.close()
                } catch (e2: IOException) {
                    Log.e(TAG, "Connect failed2$e")
                } catch (e2: InterruptedException) {
                    e2.printStackTrace()
                    Log.e(TAG, "Connect Interrupt1")

                }

                // Failure is reported only if this thread is still the current attempt, so a
                // replaced attempt cannot reset the state of a newer one.
                synchronized(this@SavoxPTTService) {
                    if (mConnectThread == this) {
                        connectionFailed()
                    }
                }
                return
            }catch (e: NullPointerException) {

            }

            // A thread that start() or connect() has replaced closes its own socket and exits; the
            // current one clears its reference and hands over to connected() under the same lock.
            synchronized(this@SavoxPTTService) {
                if (mConnectThread != this) {
                    try {
                        mmThreadSocket?.close()
                    } catch (e: IOException) {
                        Log.e(TAG, "Connect failed2$e")
                    }
                    return
                }
                mConnectThread = null

                connected(mmDevice)
            }
        }

        fun cancel() {
        }
    }

    /**
     * Created inside connected(), so the input stream is taken from the socket that ConnectThread
     * has just connected.
     */
    inner class ConnectedThread : Thread() {

        private val mmInStream: InputStream?
        private var disposable: Disposable? = null

        init {
            var tmpIn: InputStream? = null
            try {
                tmpIn = mmSocket?.inputStream
            } catch (e: IOException) {
                Log.e(TAG, " tmpIn = socket.getInputStream();$e")
            }

            mmInStream = tmpIn

        }

        /**
         * Each read fills up to 1024 bytes, and each chunk is treated as one message, trimmed to
         * the bytes read. When the emergency feature is enabled, parsing waits for the first
         * isEmergencyStarted value (false if none), whose value is then replaced by the data;
         * otherwise parsing runs directly on this thread.
         */
        override fun run() {

            name = "BTConnectedThread"

            var bytes: Int
            val buffer = ByteArray(1024)


            try {
                while (true) {
                    mmInStream?.let { stream ->
                        bytes = stream.read(buffer)

                        FeatureHelper(EmergencyCallFeature::class.java)
                                .use {
                                    disposable = it.isEmergencyStarted
                                            .first(false)
                                            .map { buffer.copyOf(bytes) }
                                            .subscribe(
                                                    { data -> parseBytes(data) },
                                                    { exception -> CrashSilentHandler(exception)})
                                }
                                .ifDisabled {
                                    parseBytes(buffer.copyOf(bytes))
                                }
                    }

                }
            } catch (e: IOException) {
                // The read fails once the socket is closed or the link drops, which ends the loop
                // and reports the connection as lost.
                Log.i(TAG, "" + e)
                connectionLost()
            } catch (e: InterruptedException) {
                Log.i(TAG, "" + e)
            }

        }

        /**
         * Only the most recent subscription is kept in disposable, so only that one is disposed.
         */
        fun cancel() {
            disposable?.apply {
                dispose()
            }
        }
    }

    /**
     * Matched against a whole chunk with Arrays.equals, so a chunk carrying any extra bytes will
     * not match.
     */
    private val seecodeSignalArrayDown = byteArrayOf(60,0,0,2,0,0,62)
    private val seecodeSignalArrayUp= byteArrayOf(60,2,0,7,0,0,62)

    /**
     * Case-insensitive substring match on three markers, so a marker anywhere in the chunk
     * triggers the emergency path.
     */
    private fun parseSOSButton(data: ByteArray):Boolean {
        try {
            return String(data, charset("UTF-8")).toLowerCase().contains("+EMER=P".toLowerCase()) ||
                    String(data, charset("UTF-8")).toLowerCase().contains("+PTTE=P".toLowerCase()) ||
                    String(data, charset("UTF-8")).toLowerCase().contains("+SOS=P".toLowerCase())

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns true for a press, false for a release, and null when the chunk is not a primary PTT
     * message. Order matters: the "AT+P" prefix test excludes "AT+PTT=R" and "AT+PTTBTN=0" so
     * those reach the release branch. For example, "AT+PTT=R" fails every press test and then
     * matches "+ptt=r", giving false. Any other chunk starting with "AT+P" counts as a press.
     */
    private fun parsePTTButton(data: ByteArray): Boolean? {

        try {
            val stringData = String(data, charset("UTF-8"))

            if (Arrays.equals(seecodeSignalArrayDown, data)) {
                return true
            } else if(Arrays.equals(seecodeSignalArrayUp, data)) {
                return false
            } else if (String(data, charset("UTF-8")).toLowerCase().contains("+PTT=P".toLowerCase()) ||
                    stringData.startsWith("ET=102;") ||
                    (stringData.startsWith("AT+P") && !stringData.startsWith("AT+PTT=R") &&
                            !stringData.startsWith("AT+PTTBTN=0")) ||
                    stringData.startsWith("#p") ||
                    stringData.startsWith("AT+PTTBTN=1") ||
                    stringData.startsWith( "AT+PTT=P")) {
                return true

            } else if (String(data, charset("UTF-8")).toLowerCase().contains("+PTT=R".toLowerCase()) ||
                    stringData.startsWith("ET=103;") ||
                    stringData.startsWith("AT+R") ||
                    stringData.startsWith("#r") || stringData.startsWith("AT+PTTBTN=0") || stringData.startsWith("AT+PTT=R")) {
                return false
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Case-sensitive prefix match, unlike the substring checks in parsePTTButton(); it is reached
     * only when the chunk is not a PTT or SOS message.
     */
    private fun parseSecondButton(data: ByteArray): Boolean? {

        try {
            val str = String(data, charset("UTF-8"))
            if (str.startsWith("+PTTS=P")) {
                return true
            } else if (str.startsWith("+PTTS=R")) {
                return false
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Reacts only to releases: "+PTTB1=R" maps to true (channel up) and "+PTTB2=R" to false
     * (channel down); press events return null.
     */
    private fun parseChannelButton(data: ByteArray): Boolean? {

        try {
            val str = String(data, charset("UTF-8"))
            if (str.startsWith("+PTTB1=R")) {
                return true
            } else if (str.startsWith("+PTTB2=R")) {
                return false
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Checks in priority order: primary PTT, SOS, second button, then channel buttons, and only
     * the first match acts. On a PTT message while the second-button channel is active, the saved
     * ptt1Channel is rejoined before PTT is requested. If ptt2Channel was never resolved, its id
     * is null, so this only matches when there is no current channel.
     */
    fun parseBytes(data: ByteArray) {
        val p = parsePTTButton(data)
        if (p != null) {
            if(channelManager?.currentChannel?.id==ptt2Channel?.id) {
                ptt1Channel?.id?.apply {
                    channelManager?.joinChannel(this)
                }
            }
            ptt1Channel = null
            pttManager?.requestPtt(p, PttManager.PTT_FROM_BLUETOOTH)
        } else {
            if(parseSOSButton(data)) {
                emergencyCallFeature.throwEmergency(false, true)
            } else {
                val secondPtt = parseSecondButton(data)
                if (secondPtt!=null) {
                    if(ptt2Action=="second_ptt") {
                        try {
                            // Looked up by name only when needed; if no channel matches, it stays
                            // null, the join is skipped and the lookup runs again on the next
                            // press.
                            if (ptt2Channel == null) {
                                ptt2Channel = channelManager?.channels?.firstOrNull { it.name == ptt2ChannelName }
                            }

                            if (channelManager?.currentChannel?.id != ptt2Channel?.id) {
                                // Flagged before the join so that UserObserver keeps its
                                // ptt1Channel at the pre-switch channel instead of recording the
                                // second-button channel.
                                userObserver.setForceChannel()
                                if (channelManager?.currentChannel?.id != ptt2Channel?.id) {

                                    // Saves the channel in use before the switch so the next
                                    // primary PTT message can return to it.
                                    ptt1Channel = channelManager?.currentChannel?:null

                                    ptt2Channel?.apply {
                                        channelManager?.joinChannel(this.id)
                                    }
                                }

                            }
                            // In second_ptt mode both press and release are forwarded as PTT
                            // requests.
                            pttManager?.requestPtt(secondPtt, PttManager.PTT_FROM_BLUETOOTH)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Other modes act only on a press. Releases and unknown ptt2Action values
                        // do nothing, and the action runs on the handler's thread.
                        if(secondPtt) {
                            mHandler.post {
                                try {
                                    when (ptt2Action) {
                                        "keep_alive" -> LwpHelper().wt().subscribe { it.yellowAlarmPresenter.restart() }
                                        "respond_call" -> individualCallFeature.use { it.manager.sendCallResponse(true) }
                                        "replay_history" -> historyListFeature.use { it.manager.downloadAndPlay() }
                                    }
                                } catch (e:NullPointerException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                } else {
                    parseChannelButton(data)?.apply {
                        channelListFeature.use {
                            if(this) {
                                it.changeChannelUp(false)
                            } else {
                                it.changeChannelDown(false)
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * A null settings object leaves both fields null. ptt2Channel is cleared so that a changed
     * group name is looked up again.
     */
    private fun applyPtt2Settings(settings:SharedPreferences?) {
        ptt2Action =     settings?.getString("ptt2_option", "respond_call")
        ptt2ChannelName = settings?.getString("ptt2_group", "")
        ptt2Channel = null
    }

    /**
     * Reacts only to the two keys that applyPtt2Settings() reads.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if("ptt2_option" == key || "ptt2_group" == key) {
            applyPtt2Settings(sharedPreferences)
        }
    }
    companion object {
        const val TAG = "BluetoothManagerS"

        /**
         * The same UUID is used to filter devices in isCanConnect() and to create the socket in
         * ConnectThread.
         */
        private val MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        // Constants that indicate the current connection state
        const val STATE_NONE = 0 // we're doing nothing
        const val STATE_CONNECTING = 2 // now initiating an outgoing connection
        const val STATE_CONNECTED = 3 // now connected to a remote device
    }

}
