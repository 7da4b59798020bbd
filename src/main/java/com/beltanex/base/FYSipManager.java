/*
 * Owns one SIP core for the process and connects its events to the phone's audio, ringing and
 * power services. create builds the single instance, copies the hold and ringback sounds into app
 * storage, creates the core with this object as its listener, and starts a timer that posts
 * core.iterate to FYMainThread every 20 ms. When the core reports GlobalOn, it is configured with
 * those sound paths and a user agent. Registration, call, DTMF and publish events go to every
 * registered SipCallback, and callState also drives ringing, audio mode, focus, speaker routing
 * and a CPU wake lock. destroy stops the timer, destroys the core and clears the instance so that
 * create can build a fresh one.
 */
package com.beltanex.base;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipAuthInfo;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallDirection;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCallStats;
import com.beltanex.core.FYSipChatMessage;
import com.beltanex.core.FYSipChatRoom;
import com.beltanex.core.FYSipContent;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreListener;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipException;
import com.beltanex.core.FYSipFactory;
import com.beltanex.core.FYSipFriend;
import com.beltanex.core.FYSipFriendList;
import com.beltanex.core.FYSipInfoMessage;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.PayloadType;
import com.beltanex.core.PublishState;
import com.beltanex.core.SubscriptionState;
import com.beltanex.mediastream.video.device.config.FYAudioHacks;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.engine.DeviceSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class FYSipManager implements FYSipCoreListener {
    /**
     * The process-wide instance, set by create and cleared by destroy. The static helpers read it,
     * and onGsmStateChanged reads it without taking the class lock.
     */
    private static FYSipManager instance;

    private Context context;
    private FYSipCore core;
    private String filesDir;
    private boolean ringDisabled;
    /**
     * True only while a focus request made through requestAudioFocus has been granted. While it is
     * true, further requests are skipped, so callState clears it before asking for a different
     * stream.
     */
    private boolean audioFocusGranted;
    private ConnectivityManager connectivityManager;
    private Resources resources;
    private FYSipConfig config;
    private static boolean destroying;
    private Vibrator vibrator;
    private PowerManager powerManager;
    private AudioManager audioManager;

    /**
     * Filled by configuringStatus from the identity of a freshly created proxy config after remote
     * provisioning succeeds. It is null when that identity cannot be parsed.
     */
    public String sipDomain = null;
    private final String factoryConfigPath;
    public final String configPath;
    private final String ringbackPath;
    private final String holdPath;
    private Timer timer;

    /**
     * Holds the core's max-calls limit while SIP calls are blocked, and 0 while they are allowed.
     * It starts at 1, so the first allowSipCalls sets the limit to 1 and the first blockSipCalls
     * does nothing until that has happened.
     */
    private int savedMaxCalls = 1;
    private MediaPlayer ringPlayer;
    /**
     * The call that started the current ring. callState compares later states against it by
     * identity to decide when to stop ringing.
     */
    private FYSipCall ringingCall;
    /**
     * Set by startRinging even when playback fails, and cleared by stopRinging. callState only
     * stops ringing while this is true.
     */
    private boolean ringing;
    /**
     * Created on the first StreamsRunning and reused afterwards. It is held while calls stream
     * media and released when the last call ends or fails.
     */
    private PowerManager.WakeLock wakeLock;

    private int ringVolume = -1;

    /**
     * Copied on write: a listener may remove itself while the list is walked (a Publisher does
     * when its publish ends).
     */
    private List<SipCallback> callbacks = new CopyOnWriteArrayList<SipCallback>();

    /**
     * Private so that instances come only from create. It only gathers paths and system services;
     * the core is started afterwards by create through startCore.
     */
    private FYSipManager(Context _context) {
        destroying = false;
        ringDisabled = false;
        this.context = _context;
        filesDir = context.getFilesDir().getAbsolutePath();
        // Passed as null to createCore, so the core gets no factory config file, only the writable
        // one at configPath.
        factoryConfigPath = null;
        configPath = filesDir + "/fycloudrc";
        ringbackPath = filesDir + "/ringback.wav";
        holdPath = filesDir +  "/hold.mkv";

        config = FYSipConfig.getInstance();

        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        resources = context.getResources();
    }

    /**
     * Returns the existing instance unchanged if there is one, ignoring the new context. Otherwise
     * it builds the manager and starts the core inside the same class lock, so two callers cannot
     * both build one.
     */
    public static synchronized FYSipManager create(Context context) {
        if (instance != null) {
            return instance;
        }

        RtcLog.debug("createAndStart FYSipManager");

        instance = new FYSipManager(context);
        instance.startCore(context);

        return instance;
    }

    /**
     * Logs an error when no instance exists but still returns null, so callers must check the
     * result or call isReady first.
     */
    public static final synchronized FYSipManager getInstance() {
        if (instance != null)
            return instance;
        RtcLog.error("SipManager instance is null");
        return instance;
    }
    /**
     * Reaches into getInstance, so it must only run after create; isReady checks the instance
     * before calling it.
     */
    public static final synchronized FYSipCore getLc() {
        return getInstance().core;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * True once create has run and core creation did not fail. startCore leaves core null when
     * createCore throws.
     */
    public static boolean isReady() {
        return isInstanceCreated() && getLc() != null;
    }

    /**
     * The timer is cancelled before the core is destroyed so that no new iterate runs are
     * scheduled. The finally block clears core and instance even when either call throws, which
     * makes the next create start from scratch.
     */
    public final synchronized void destroy() {

        destroying = true;
        try {

            timer.cancel();
            core.destroy();
        } catch (Exception e) {
            RtcLog.error("FYSipManager, destroyLinphoneCore error:" + e.getMessage());
        } finally {
            core = null;
            instance = null;
        }
    }

    /**
     * Any exception before the timer is scheduled is logged and swallowed. In that case the core
     * never iterates, and if createCore failed, core stays null and isReady reports false.
     */
    private synchronized void startCore(final Context context) {
        RtcLog.debug("startLibLinphone begin...");

        try {
            copySounds();

            FYSipFactory.getInstance().setDebugMode(true, "fylib");
            FYSipFactory.getInstance().setFactoryListener(new FactoryListener());

            FYSipFactory.getInstance().enableLogCollection(false);

            // This object is passed as the core's listener, so every callback below comes from
            // this core. configPath is the writable config kept in app storage.
            core = FYSipFactory.getInstance().createCore(this, configPath, factoryConfigPath, null, context);

            try {
                // Codec setup has its own catch so that a codec failure does not stop the iterate
                // timer from being started.
                enableDefaultCodecs();
            } catch (Exception e) {
                RtcLog.error("FYSipManager, start FYSipManager error:" + e.getMessage());
            }

            // drives the core's iterate loop every 20 ms
            TimerTask iterateTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick hands the work to FYMainThread instead of iterating on the timer
                    // thread. The null check lets a tick that was already posted do nothing after
                    // destroy has cleared core.
                    FYMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (core != null) {
                                core.iterate();
                            }
                        }
                    });
                }
            };

            timer = new Timer("fycloud scheduler");
            timer.schedule(iterateTask, 0, 20);

        } catch (Exception e) {
            RtcLog.info("FYSipManager, Cannot start FYSipManager", e);
            return;
        }
    }

    /**
     * Called from globalState when the core turns on. It stores the core it was given, then points
     * the core at the ZRTP cache, the user agent, and the ringback and hold files that copySounds
     * wrote.
     */
    private synchronized void configureCore(FYSipCore lc) throws FYSipException {
        core = lc;
        core.setZrtpSecretsCache(filesDir + "/zrtp_secrets");
        core.setUserAgent(buildUserAgent(), FYRtcEngine.getVersion());
        core.setRingback(ringbackPath);
        core.setPlayFile(holdPath);

        int availableCores = Runtime.getRuntime().availableProcessors();
        RtcLog.warn("MediaStreamer: " + availableCores + " cores detected and configured");
        // The core is told about every processor the runtime reports.
        core.setCpuCount(availableCores);
    }

    /**
     * Produces "fycloud/<engine version>/Android<SDK_INT>/<DEVICE> <MODEL>". With SDK_INT 30, the
     * middle part reads "/Android30/".
     */
    private String  buildUserAgent() {
        StringBuilder buf = new StringBuilder();
        buf.append("fycloud/"+FYRtcEngine.getVersion());
        buf.append("/Android"+Build.VERSION.SDK_INT + "/");
        buf.append(Build.DEVICE + " " +Build.MODEL);

        return buf.toString();
    }

    /**
     * Each copy has its own try block, so a failed hold copy still lets the ringback copy run.
     * Nothing escapes despite the throws clause.
     */
    private void copySounds() throws IOException {
        try {
            FYHoldSoundCopier soundHold = new FYHoldSoundCopier();

            soundHold.copy(soundHold.getSource(), holdPath);

        } catch (Exception e) {
            RtcLog.error("FYSipManager, copy pauseSound error:" + e.getMessage());
        }

        try {
            FYRingbackSoundCopier soundRingback = new FYRingbackSoundCopier();

            soundRingback.copy(soundRingback.getSource(), ringbackPath);
        } catch (Exception e) {
            RtcLog.error("FYSipManager, copy ringbackSound error:" + e.getMessage());
        }
    }

    /**
     * The string picks the DTMF transport. "info" sends SIP INFO only, "2833" sends RFC 2833 only,
     * and "both" enables both. Any other value, including null, falls back to SIP INFO only,
     * because the equals calls are made on the literals.
     */
    public void setDtmfType(String type) {
        boolean useInfo = true;
        boolean useRfc2833 = false;

        if("info".equals(type)) {
            useInfo = true;
            useRfc2833 = false;

        } else if("2833".equals(type)) {
            useRfc2833 = true;
            useInfo = false;

        } else if("both".equals(type)) {
            useInfo = true;
            useRfc2833 = true;
        }

        core.setUseSipInfoForDtmfs(useInfo);
        core.setUseRfc2833ForDtmfs(useRfc2833);
    }

    public void routeAudioToEarpiece() {
        routeAudio(false);
    }

    public void routeAudioToSpeaker() {
        routeAudio(true);
    }

    /**
     * Only the core's speaker flag is changed here. The audio mode and focus are handled
     * elsewhere.
     */
    private void routeAudio(boolean speaker) {

        RtcLog.info("Routing audio to " + (speaker ? "speaker" : "earpiece"));

        core.enableSpeaker(speaker);
    }

    /**
     * Called when a GSM call is running. It saves the core's current limit and sets max calls to 0
     * so that the core refuses new SIP calls. The early return keeps a second block from
     * overwriting the saved limit.
     */
    private synchronized void blockSipCalls() {
        if (savedMaxCalls != 0) {
            RtcLog.warn("SIP calls are already blocked due to GSM call running");
            return;
        }

        savedMaxCalls = core.getMaxCalls();

        RtcLog.debug("getMaxCalls:" + savedMaxCalls);

        core.setMaxCalls(0);
    }

    /**
     * Restores the limit saved by blockSipCalls and marks the state as allowed by zeroing
     * savedMaxCalls. For example, a saved value of 2 becomes the core's max calls again, and
     * savedMaxCalls goes back to 0.
     */
    private synchronized void allowSipCalls() {
        if (savedMaxCalls == 0) {
            RtcLog.warn("SIP calls are already allowed as no GSM call known to be running, MaxCall:" + savedMaxCalls);
            return;
        }

        core.setMaxCalls(savedMaxCalls);
        savedMaxCalls = 0;
    }

    /**
     * Static so that telephony code can report GSM state without holding the manager. It does
     * nothing before create or after destroy.
     */
    public static void onGsmStateChanged(boolean incall) {
        FYSipManager manager = FYSipManager.instance;
        if (manager == null) {
            return;
        }
        if (!incall) {
            manager.allowSipCalls();
        } else {
            manager.blockSipCalls();
        }
    }

    public Context getContext() {
        try {
            if (context == null) {
                return null;
            }
            return context;
        }catch(Exception e){
            RtcLog.error("FYSipManager, getContext error:" + e.getMessage());
            return null;
        }

    }

    /**
     * Skips the setMode call when the mode is already MODE_IN_COMMUNICATION.
     */
    public void setCommunicationMode() {
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            RtcLog.warn("[AudioManager] already in MODE_IN_COMMUNICATION, skipping...");
            return;
        }
        RtcLog.debug("[AudioManager] Mode: MODE_IN_COMMUNICATION");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public boolean hasEchoCanceler() {
        if(isReady()) {
            return core.hasBuiltInEchoCanceler();
        }
        return false;
    }

    /**
     * Asks for transient focus with no focus listener. A denied request leaves the flag false, so
     * the next call tries again.
     */
    private void requestAudioFocus(int stream) {
        if (!audioFocusGranted) {
            int res = audioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            RtcLog.debug("Audio focus requested: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                audioFocusGranted = true;
        }
    }

    /**
     * With ringing disabled, only the speaker is selected and ringing stays false. Otherwise it
     * switches to ringtone mode, optionally vibrates, and plays the user's ringtone on a loop
     * through the ring stream.
     */
    private synchronized void startRinging() {
        if (ringDisabled) {
            this.routeAudioToSpeaker();
            return;
        }

        this.routeAudioToSpeaker();

        audioManager.setMode(AudioManager.MODE_RINGTONE);

        try {
            if (DeviceSettings.isVibratorEnabled(context)) {
                // Starts with no delay, then vibrates for 1000 ms and pauses for 1000 ms. The
                // repeat index 1 loops over those two steps until stopRinging cancels the
                // vibrator.
                long[] pattern = {0, 1000, 1000};
                vibrator.vibrate(pattern, 1);
            }

            // A player that already exists means a ring is in progress, so a second ring does not
            // start another player.
            if (ringPlayer == null) {
                requestAudioFocus(AudioManager.STREAM_RING);
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);


                String ringtone = DeviceSettings.getRing(context);

                RtcLog.debug("Start ring, ringtone:" + ringtone);

                try {
                    // A bad ringtone URI is only logged here. Any failure it causes in prepare or
                    // start is caught by the outer block, and ringing is still set to true.
                    ringPlayer.setDataSource(context, Uri.parse(ringtone));
                } catch (Exception e) {
                    RtcLog.error("FYSipManager, setDataSource error:" + e.getMessage());
                }
                ringPlayer.prepare();
                ringPlayer.setLooping(true);
                ringPlayer.start();
            } else {
                RtcLog.warn("already ringing");
            }
        } catch (Exception e) {
            RtcLog.error("FYSipManager, ringing play error:" + e.getMessage());
        }
        ringing = true;
    }

    /**
     * Undoes startRinging: it releases the player, stops vibration, restores MODE_NORMAL on
     * devices flagged by FYAudioHacks, and returns audio to the earpiece. ringing is cleared in
     * finally, so a failure here cannot leave it stuck true.
     */
    public synchronized void stopRinging() {
        try {
            if (ringPlayer != null) {
                if (ringPlayer.isPlaying()) ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (FYAudioHacks.needsModeReset()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            routeAudioToEarpiece();
        } catch(Exception e){
            RtcLog.error("FYSipManager, stop ringing error:" + e.getMessage());
        }finally {
            ringing = false;
        }
    }

    /**
     * Reports a failed accept as false instead of throwing.
     */
    public boolean acceptCall(FYSipCall call, FYSipCallParams params) {
        try {
            core.acceptCallWithParams(call, params);
            return true;
        } catch(FYSipException e){
            RtcLog.error("FYSipManager, acceptCallWithParams error:" + e.getMessage());
            return false;
        }
    }

    /**
     * On API levels below ICE_CREAM_SANDWICH_MR1, the stream volume is not changed. Instead, the
     * clamped target is turned into a core playback gain of (target - max) * 4. For example, old
     * 3, max 5 and i = +1 give a target of 4 and a gain of -4; i = +9 clamps to 5 and gives a gain
     * of 0.
     */
    public void adjustVolume(int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

            int nextVolume = oldVolume + i;
            if (nextVolume > maxVolume) nextVolume = maxVolume;
            if (nextVolume < 0) nextVolume = 0;

            this.core.setPlaybackGain((nextVolume - maxVolume) * 4);

        } else {
            // Only the sign of i counts here. Zero keeps the volume, so the adjustVolume(0) sync
            // call only shows it.
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    i < 0 ? AudioManager.ADJUST_LOWER : i > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        }
    }

    public void setMicrophoneGain(float gain) {
        if(!isReady()) {
            RtcLog.warn("Not ready, can not setMicrophoneGain");
            return;
        }
        core.setMicrophoneGain(gain);

    }

    /**
     * Opus at 48000 with channels -1 and mono G729 at 8000 are each tried in their own block, so a
     * missing Opus payload does not stop G729 from being enabled.
     */
    private void enableDefaultCodecs() {
        try {
            setCodecEnabled("opus", 48000, true);
        } catch(Exception e) {
            RtcLog.error("FYSipManager, enableAudioCodec G729 8000 error:" + e.getMessage());
        }

        try {
            setCodecEnabled("G729", 8000, 1, true);
        } catch(Exception e) {
            RtcLog.error("FYSipManager, enableAudioCodec G729 8000 error:" + e.getMessage());
        }
    }

    public void enableCodecOpus(boolean enable) {
        RtcLog.verbose("setup opus/48000 to " + enable);
        try {
            setCodecEnabled("opus", 48000, enable);
        } catch(FYSipException e) {
            RtcLog.warn("setup opus/48000 to " + enable + " error: " + e.getMessage());
        }
    }

    /**
     * The same packet time is applied to both directions.
     */
    public void setupPtime(int ptime) {
        RtcLog.verbose("setPtime, ptime=" + ptime);

        try {
            core.setUploadPtime(ptime);
            core.setDownloadPtime(ptime);
        } catch(Exception e) {
            RtcLog.error("FYSipManager, setupPtime error:" + e.getMessage());
        }
    }

    public int getBitrateLimit() {
        return FYSipConfig.getInstance().getBitrateLimit();
    }

    /**
     * The limit is stored in FYSipConfig before the core is touched, so it is kept even if
     * applying it fails. It is then applied only to audio payload types that the core reports as
     * variable bitrate; the others keep their own rate.
     */
    public void setupBitrateLimit(int bitrate) {
        RtcLog.verbose("setBitrateLimit, bitrate=" + bitrate);
        try {
            FYSipConfig.getInstance().setBitrateLimit(bitrate);

            for(PayloadType pt : core.getAudioCodecs()){
                if (core.payloadTypeIsVbr(pt)) {
                    core.setPayloadTypeBitrate(pt, bitrate);
                    RtcLog.verbose("setBitrateLimit, set pt " + pt.getMime() + " to " + bitrate);
                }
            }
        } catch(Exception e) {
            RtcLog.error("FYSipManager, setCodecBitrateLimit error:" + e.getMessage());
        }
    }

    private void setCodecEnabled(String codec, int rate, boolean enable) throws FYSipException {
        setCodecEnabled(codec, rate, -1, enable);
    }

    /**
     * Calls enablePayloadType only when the current state differs from the requested one. A codec
     * the core cannot find is logged and not treated as an error, so callers never see an
     * exception for it.
     */
    private void setCodecEnabled(String codec, int rate, int channels, boolean enable) throws FYSipException {
        PayloadType pt = core.findPayloadType(codec, rate, channels);
        if(pt != null) {
            boolean curEnabled = core.isPayloadTypeEnabled(pt);
            String mime = pt.getMime();
            if(curEnabled != enable) {
                RtcLog.debug("PayloadType " + mime + "-" + rate + ", change to " + enable);
                core.enablePayloadType(pt, enable);
            }else {
                RtcLog.debug("PayloadType " + mime + "-" + rate + ", already " + enable);
            }
        }else {
            RtcLog.error("FYSipManager, Not found codec " + codec + "-" + rate + " " + channels);
        }
    }

    public void addCallback(SipCallback cb) {
        callbacks.add(cb);
    }

    public void removeCallback(SipCallback cb) {
        callbacks.remove(cb);
    }

    /**
     * Removes every proxy config the core holds. It is a no-op apart from a log when the manager
     * is not ready.
     */
    private void removeProxyConfigs(){
        if (isReady()) {
            FYSipCore fySipCore = getLc();
            FYSipProxyConfig[] proxyCfgArray = fySipCore.getProxyConfigList();

            if (proxyCfgArray != null){
                for(FYSipProxyConfig proxyCfg : proxyCfgArray){
                    fySipCore.removeProxyConfig(proxyCfg);
                }
            } else {
                RtcLog.info("proxyCfgArray is null.");
            }
        } else {
            RtcLog.warn("FYSipManager is not ready, can not delSipAccount.");
        }
    }

    /**
     * Replaces any existing account. Old proxy configs are removed first if FYSipConfig counts
     * any, then a new account is built on this core. Registration is switched off afterwards, so
     * the account only registers once setRegisterEnabled(true) is called. Any failure is logged,
     * not thrown.
     */
    public void saveSipAccount(String domain, final String vosUserId, final String vosUserPwd) {

        try {
            FYSipConfig sipConfig = FYSipConfig.getInstance();
            sipConfig.setSipEnabled(true);
            sipConfig.setLoginEnabled(true);

            int count = sipConfig.getAccountCount();
            if (count > 0) {
                removeProxyConfigs();
            }

            final FYSipConfig.AccountBuilder builder = new FYSipConfig.AccountBuilder(core);
            builder.setUserId(vosUserId);
            builder.setPassword(vosUserPwd);
            builder.setDomain(domain);

            builder.apply();

            // avoid register immediately.
            setRegisterEnabled(false);

        } catch (Exception e) {
            RtcLog.error("FYSipManager, SaveSipAccount error:" + e.getMessage());
        }
    }

    /**
     * Acts only on the core's default proxy config and edits it only when the flag actually
     * changes.
     */
    public void setRegisterEnabled(boolean enable) {
        if(!isReady()) {
            RtcLog.warn("FYSipManager not ready, can not setRegisterEnabled to " + enable);
            return;
        }
        FYSipProxyConfig proxyConfig = FYSipManager.getLc().getDefaultProxyConfig();
        if(proxyConfig != null) {
            boolean curEnable = proxyConfig.registerEnabled();
            RtcLog.verbose("FYSipManager, setRegisterEnabled from " + curEnable + " to " + enable);
            if(curEnable != enable ){
                proxyConfig.edit().enableRegister(enable).done();
            }
        }else {
            RtcLog.error("FYSipManager, ProxyConfig is null, setRegisterEnabled failed.");
            return;
        }
    }

    // CoreListener methods
    @Override
    public void globalState(FYSipCore lc, FYSipCore.GlobalState state, String message) {
        RtcLog.verbose("New global state [" + state + "]");
        // Only the GlobalOn state is acted on. It triggers configureCore with the core the
        // callback supplies.
        if (state == FYSipCore.GlobalState.GlobalOn) {
            try{
                RtcLog.info("FYSipManager globalState ON");
                configureCore(lc);
            } catch (Exception e) {
                RtcLog.error("FYSipManager, globalState, init FYSipManager error:" + e.getMessage());
                return;
            }
        }
    }

    @Override
    public void registrationState(FYSipCore lc, FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message) {
        RtcLog.info("New registration state [" + state + "], message:" + message);

        // Each non-null SipCallback receives the state in list order.
        if (callbacks != null) {
            for(SipCallback cb : callbacks) {
                if (cb != null) {
                    cb.onRegistrationState(cfg, state, message);
                }
            }
        }
    }


    @Override
    public void callState(FYSipCore lc, FYSipCall call, FYSipCall.State state, String message) {

        // Listeners are told first, before any ringing, audio or wake-lock change is made for this
        // state.
        if (callbacks != null) {
            for (SipCallback cb : callbacks) {
                if (cb != null) {
                    cb.onCallState(call, state, message);
                }
            }
        }

        // An incoming call that is not the core's current call and replaces an existing call skips
        // every step below, including ringing.
        if (state == FYSipCall.State.IncomingReceived &&
                (!call.equals(lc.getCurrentCall()) && call.getReplacedCall() != null)) {
            return;
        }

        // Rings only when this is the core's only call, so an incoming call during another call
        // does not ring. Any other state of the ringing call, such as Connected or CallEnd, stops
        // the ring.
        if (state == FYSipCall.State.IncomingReceived || state == FYSipCall.State.CallIncomingEarlyMedia) {
            if (core.getCallsNb() == 1) {
                requestAudioFocus(AudioManager.STREAM_RING);
                ringingCall = call;
                startRinging();
            }

        } else if (call == ringingCall && ringing) {
            stopRinging();
        }

        if(state == FYSipCall.State.Connected) {
            // enable keep alive feature
            core.enableKeepAlive(true);

            // For a lone incoming call, the ring-stream focus is dropped and the flag cleared
            // before asking for voice-call focus. Without that, requestAudioFocus would see the
            // old grant and skip the new request.
            if (core.getCallsNb() == 1) {

                if (call.getDirection() == FYSipCallDirection.Incoming) {
                    setCommunicationMode();
                    audioManager.abandonAudioFocus(null);
                    audioFocusGranted = false;
                    requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
                }
            }

            if (FYAudioHacks.useSoftVolume()) {
                RtcLog.warn("Using soft volume audio hack");
                adjustVolume(0); // Synchronize
            }

            // default no mic.
            setMicrophoneGain(0);
        }

        // Keep-alive is turned off on every ended or failed call. The audio, focus and wake-lock
        // cleanup below runs only when no call remains.
        if (state == FYSipCall.State.CallEnd || state == FYSipCall.State.Error) {
            core.enableKeepAlive(false);

            if (core.getCallsNb() == 0) {
                Context context = getContext();
                if (audioFocusGranted) {
                    int res = audioManager.abandonAudioFocus(null);
                    RtcLog.debug("Audio focus released a bit later: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
                    audioFocusGranted = false;

                }

                if (context != null) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // Normal mode and earpiece routing are restored only if the phone has no GSM
                    // call, so a cellular call in progress keeps its audio setup.
                    if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        RtcLog.debug("---AudioManager: back to MODE_NORMAL");

                        audioManager.setMode(AudioManager.MODE_NORMAL);

                        RtcLog.debug("All call terminated, routing back to earpiece");

                        routeAudioToEarpiece();
                    }
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    RtcLog.info("Last call ended: releasing incall (CPU only) wake lock");
                } else {
                    RtcLog.info("Last call ended: no incall (CPU only) wake lock were held");
                }
            }

        }

        // Outgoing calls enter communication mode and take voice-call focus as soon as they start,
        // unlike incoming calls, which wait for Connected.
        if (state == FYSipCall.State.OutgoingInit) {
            setCommunicationMode();
            requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
        }

        // The CPU-only wake lock keeps media running with the screen off. It is acquired once for
        // all streaming calls and released in the last-call branch above.
        if (state == FYSipCall.State.StreamsRunning) {
            setCommunicationMode();
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incall");
            }

            if (!wakeLock.isHeld()) {
                RtcLog.info("New call active : acquiring incall (CPU only) wake lock");
                wakeLock.acquire();
            } else {
                RtcLog.info("New call active while incall (CPU only) wake lock already active");
            }
        }
    }

    /**
     * Left empty, as are the other empty overrides below; each exists because FYSipCoreListener
     * requires it.
     */
    @Override
    public void callStatsUpdated(FYSipCore lc, FYSipCall call, FYSipCallStats stats) {
    }

    @Override
    public void callEncryptionChanged(FYSipCore lc, FYSipCall call, boolean encrypted, String authenticationToken) {

    }

    @Override
    public void authInfoRequested(FYSipCore lc, String realm, String username, String domain) {

    }

    @Override
    public void authenticationRequested(FYSipCore lc, FYSipAuthInfo authInfo, FYSipCore.AuthMethod method) {

    }

    @Override
    public void newSubscriptionRequest(FYSipCore lc, FYSipFriend lf, String url) {

    }

    @Override
    public void notifyPresenceReceived(FYSipCore lc, FYSipFriend lf) {

    }

    /**
     * Only the digit is passed on, so listeners cannot tell which call it came from.
     */
    @Override
    public void dtmfReceived(FYSipCore lc, FYSipCall call, int dtmf) {
        if (callbacks != null) {
            for (SipCallback cb : callbacks) {
                if (cb != null) {
                    cb.onDtmfReceived(dtmf);
                }
            }
        }
    }

    @Override
    public void notifyReceived(FYSipCore lc, FYSipCall call, FYSipAddress from, byte[] event) {
    }

    @Override
    public void transferState(FYSipCore lc, FYSipCall call, FYSipCall.State new_call_state) {

    }

    @Override
    public void infoReceived(FYSipCore lc, FYSipCall call, FYSipInfoMessage info) {
        RtcLog.debug("Info message received from " + call.getRemoteAddress().asString());
        FYSipContent ct = info.getContent();
        if (ct != null) {
            RtcLog.debug("Info received with body with mime type " + ct.getType() + "/" + ct.getSubtype() + " and data [" + ct.getDataAsString() + "]");
        }
    }

    @Override
    public void subscriptionStateChanged(FYSipCore lc, FYSipEvent ev, SubscriptionState state) {
        RtcLog.debug("Subscription state changed to " + state + " event name is " + ev.getEventName());
    }

    @Override
    public void publishStateChanged(FYSipCore lc, FYSipEvent ev, PublishState state, String data) {
        // The list is walked as a copy, so a listener that removes itself here does not disturb
        // the loop.
        RtcLog.debug("Publish state changed to " + state + " for event name " + ev.getEventName() + ", data:" + data);

        if (callbacks != null) {
            for(SipCallback cb : callbacks) {
                if (cb != null) {
                    cb.onPublishState(ev, state, data);
                }
            }
        }
    }

    @Override
    public void show(FYSipCore lc) {

    }

    @Override
    public void displayStatus(FYSipCore lc, String message) {
        RtcLog.info("displayStatus:" + message);
    }

    @Override
    public void displayMessage(FYSipCore lc, String message) {
        RtcLog.info("displayMessage:" + message);
    }

    @Override
    public void displayWarning(FYSipCore lc, String message) {
        RtcLog.info("displayWarning:" + message);
    }

    @Override
    public void fileTransferProgressIndication(FYSipCore lc, FYSipChatMessage message, FYSipContent content, int offset) {

    }

    @Override
    public void fileTransferRecv(FYSipCore lc, FYSipChatMessage message, FYSipContent content, byte[] buffer, int size) {

    }

    @Override
    public int fileTransferSend(FYSipCore lc, FYSipChatMessage message, FYSipContent content, ByteBuffer buffer, int size) {
        // Always reports 0 bytes.
        return 0;
    }

    @Override
    public void messageReceived(FYSipCore lc, FYSipChatRoom cr, FYSipChatMessage message) {

    }

    @Override
    public void messageReceivedUnableToDecrypted(FYSipCore lc, FYSipChatRoom cr, FYSipChatMessage message) {

    }

    @Override
    public void notifyReceived(FYSipCore lc, FYSipEvent ev, String eventName, FYSipContent content) {

    }

    @Override
    public void isComposingReceived(FYSipCore lc, FYSipChatRoom cr) {

        RtcLog.debug("Composing received for chatroom " + cr.getPeerAddress().asStringUriOnly());
    }

    @Override
    public void configuringStatus(FYSipCore lc, FYSipCore.RemoteProvisioningState state, String message) {
        RtcLog.debug("configuringStatus = " + state.toString() + " (" + message + ")");
        // Runs only when remote provisioning succeeded and provisioning is enabled in FYSipConfig.
        // The domain is read from a newly created proxy config's identity.
        if (state == FYSipCore.RemoteProvisioningState.ConfiguringSuccessful && FYSipConfig.getInstance().isProvisionEnabled()) { // fetch from remote
            FYSipProxyConfig proxyConfig = lc.createProxyConfig();
            FYSipAddress addr;
            try {
                addr = FYSipFactory.getInstance().parseAddress(proxyConfig.getIdentity());
                sipDomain = addr.getDomain();
            } catch (FYSipException e) {
                sipDomain = null;
            }
        }
    }

    @Override
    public void ecCalibrationStatus(FYSipCore lc,
                                    FYSipCore.EcCalibratorStatus status,
                                    int delay_ms,
                                    Object data) {
        // After calibration ends, the mode is set back to normal and focus is abandoned.
        // audioFocusGranted is not changed here.
        RtcLog.info("ecCalibrationStatus, status: " + status + ", delay:" + delay_ms);

        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(null);
        RtcLog.debug("Set audio mode on 'Normal'");
    }

    @Override
    public void uploadProgressIndication(FYSipCore fycore, int offset, int total) {

        // The guard avoids dividing by zero. With offset 512 and total 2048, the logged percentage
        // is 25, using integer division.
        if (total > 0){
            RtcLog.debug("Log upload progress: currently uploaded = " + offset + " , total = " + total + ", % = " + offset * 100 / total);
        }
    }

    @Override
    public void uploadStateChanged (FYSipCore lc, FYSipCore.LogCollectionUploadState state, String info){
        RtcLog.debug("Log upload state: " + state.toString() + ", info = " + info);
    }

    @Override
    public void friendListCreated(FYSipCore lc, FYSipFriendList list) {
    }

    @Override
    public void friendListRemoved(FYSipCore lc, FYSipFriendList list) {
    }

    @Override
    public void networkReachableChanged(FYSipCore lc, boolean enable) {
    }
}
