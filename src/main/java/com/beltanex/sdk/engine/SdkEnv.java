/*
 * Appends formatted log lines to a file from a dedicated "LogWriter" thread. log formats each line
 * on the caller's thread and posts it to this Handler, whose handleMessage opens the file at
 * filePath on that thread and appends. The instance is a static singleton made by create; destroy
 * clears it, quits the thread's looper and forgets the path. Nothing is written while filePath is
 * unset or empty.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.RtcLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

/**
 * 输出日志到文件
 */
public class SdkEnv extends Handler {
    /**
     * Static and volatile, so it can be set apart from the instance and is read from the writer
     * thread.
     */
    private static volatile String filePath = null;

    private static final int MSG_LOG = 1;

    private static SdkEnv instance = null;

    private WeakReference<Context> contextRef;

    /**
     * Only the first call starts a thread; later calls return the same instance and ignore their
     * context.
     */
    public static SdkEnv create(Context context) {
        if (instance == null) {
            HandlerThread ht = new HandlerThread("LogWriter");
            ht.start();
            instance = new SdkEnv(ht.getLooper(), context);
        }
        return instance;
    }

    public void destroy() {
        try {
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }

            if (instance != null) {
                instance = null;
            }
            
            // After quit the writer thread stops handling messages, so lines logged afterwards are
            // not written.
            this.getLooper().quit();

        } catch (Exception e) {
            RtcLog.error("LogWriter, doDestroy() error:" + e.getMessage());

        } finally {
            filePath = null;
        }
    }

    /**
     * Returns null before create or after destroy, so callers must check.
     */
    public static SdkEnv get() {
        if (instance == null) {
            RtcLog.warn("LogWriter instance() must be called after create().");
        }
        return instance;
    }

    private SdkEnv(Looper looper, Context context) {
        super(looper);
        contextRef = new WeakReference<Context>(context);
    }

    public static void setFilePath(String filePath) {
        SdkEnv.filePath = filePath;
    }

    /**
     * Formatting happens here, so the timestamp is taken when log is called, not when the line is
     * written.
     */
    public synchronized void log(int level, String msg, Throwable th) {
        String logString = formatLine(level, msg, th);
        Message message = obtainMessage(MSG_LOG);
        message.arg1 = level;
        message.obj = logString;
        message.sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (MSG_LOG == msg.what) {
            String logString = (String)msg.obj;
            try {
                File userFile = getLogFile();
                // If the file could not be created, getLogFile returns null and the line is
                // dropped.
                if (userFile != null && userFile.exists()) {
                    writeLine(userFile, logString);
                }
            } catch (Exception e) {
                RtcLog.warn("write user log error:" + e.getMessage());
            }
        }
    }


    /**
     * Creates the file when it is absent. A file holding more than 2097152 bytes is emptied before
     * the next append, so the log restarts from empty once it passes that size.
     */
    private static File getLogFile() throws Exception {

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File logFile = new File(filePath);
        if (!logFile.exists()) {
        	boolean ret = logFile.createNewFile();
        	if(!ret) return null;
        }
        else if(logFile.length() > 2097152L){
        	FileWriter fw = new FileWriter(logFile);
        	fw.write("");
            fw.close();
        }

        return logFile;
    }

    private void writeLine(File file, String msg) {
        FileOutputStream fos = null;
        PrintWriter writer = null;
        try {
            // Opens in append mode for each line and closes again, so no handle stays open between
            // messages.
            fos = new FileOutputStream(file, true);
            writer = new PrintWriter(fos);
            writer.println(msg);

            writer.flush();
            fos.flush();

            writer.close();
            fos.close();

        } catch (Exception e) {
            RtcLog.warn("writeLogToFile error:" + e.getMessage());

        } finally {
            try {
                if (writer != null)
                    writer.close();

                if (fos != null)
                    fos.close();

            } catch (Exception e) {
                RtcLog.warn("writeLogToFile close writer error:" + e.getMessage());
            }
        }
    }

    /**
     * Produces "timestamp|version|android|Level|message", followed on the next lines by the stack
     * trace of th when one is given.
     */
    private String formatLine(int level, String msg, Throwable th) {
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtil.getTimestamp());
        sb.append("|");

        sb.append(FYRtcEngine.getVersion());
        sb.append("|");
        sb.append("android");

        sb.append("|");
        sb.append(levelName(level));

        sb.append("|");
        sb.append(msg);


        if (th != null) {
            sb.append("\n");
            sb.append(Log.getStackTraceString(th));
        }

        return sb.toString();
    }

    /**
     * Only Log.INFO, WARN and ERROR have names; any other level, Log.DEBUG included, is labelled
     * "Info".
     */
    private String levelName(int level) {
        switch(level) {
            case Log.INFO:
                return "Info";
            case Log.WARN:
                return "Warn";
            case Log.ERROR:
                return "Error";
        }

        return "Info";
    }
}
