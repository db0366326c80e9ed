/*
 * Holds the single socket.io link to the management server. connect opens it from the SERVER_URL
 * setting and sends each remote_action event to onRemoteAction, which parses the JSON and runs
 * install or uninstall on the App addon on an io thread. Answers and status go out through
 * sendResponse, sendResponseWithImage and sendDeviceStatus, all via emit as Gson JSON strings.
 * connect and emit share mSocket under the instance lock, and anything emitted before the first
 * successful connect is dropped.
 */
package com.android.devicecontrol.server.socketio;

import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.addons.AndroidSystem;
import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.hardware.Cpu;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.hardware.IHardwareDevice;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The socket.io connection to the management server: receives remote actions and sends their
 * responses and the device status.
 */
public class ISocketIoImpl {

    public static final ISocketIoImpl INSTANCE = new ISocketIoImpl();

    private static final String TAG = "ISocketIoImpl";

    public static final String EVENT_REMOTE_ACTION = "remote_action";
    public static final String EVENT_RESPONSE = "remote_response";
    public static final String EVENT_DEVICE_STATUS = "device_status";

    private final Gson mGson = new Gson();
    private Socket mSocket;

    /**
     * Gson target for a remote_action payload; keys missing from the JSON leave fields null, and
     * fileSize stays -1 because Gson builds the object through its no-argument constructor.
     */
    private static class RemoteAction {
        String remoteActionId;
        String action;
        String downloadUrl;
        String packageName;
        int fileSize = -1;
    }

    /**
     * Connects to the server URL setting; without one the device stays offline.
     */
    public synchronized void connect() {
        String url = Preferences.getStringPreference(Preferences.SERVER_URL, null);
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "No server URL set");
            return;
        }
        // Closes the previous socket first, so calling connect again, for example after the
        // setting changes, leaves one live connection and not two.
        if (mSocket != null) {
            mSocket.close();
        }
        try {
            // IO.socket only builds the client; the network connection starts at connect below,
            // after the handler is attached, so an early event is not missed.
            mSocket = IO.socket(url);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Invalid server URL " + url);
            return;
        }
        // The first argument is turned into text whatever its type, so the parser always receives
        // a string.
        mSocket.on(EVENT_REMOTE_ACTION, args -> onRemoteAction(String.valueOf(args[0])));
        mSocket.connect();
    }

    private void onRemoteAction(String json) {
        Log.i(TAG, "Remote action: " + json);
        // Parsed on the socket's event thread; an unknown or missing action schedules a task that
        // does nothing.
        RemoteAction action = mGson.fromJson(json, RemoteAction.class);
        App app = DeviceControl.getInstance().getApp();
        // Runs on an RxJava io thread so a long install or uninstall does not hold up later socket
        // events; nothing is emitted from this method itself.
        Schedulers.io().scheduleDirect(() -> {
            if ("install".equals(action.action)) {
                app.install(action.downloadUrl, action.packageName, action.fileSize,
                        action.remoteActionId);
            } else if ("uninstall".equals(action.action)) {
                app.uninstall(action.packageName, action.remoteActionId);
            }
        });
    }

    /**
     * Synchronized with connect so mSocket cannot be swapped during a send; with no socket, as
     * when no URL is set, the data is silently dropped.
     */
    private synchronized void emit(String event, Object data) {
        if (mSocket != null) {
            mSocket.emit(event, mGson.toJson(data));
        }
    }

    public void sendResponse(RemoteResponse response) {
        emit(EVENT_RESPONSE, response);
    }

    /**
     * Sends a 200 response with a screenshot of the screen, or without one where the device
     * cannot take it.
     */
    public void sendResponseWithImage(String remoteActionId) {
        // The status is always 200, even when the screenshot fails; in that case the image field
        // is left out.
        RemoteResponse response = new RemoteResponse(HttpURLConnection.HTTP_OK, remoteActionId);
        File screenshot = new File(DeviceControl.getInstance().getCacheDir(), "screenshot.png");
        // A null result means the command could not be started; a non-null result does not prove
        // the PNG was written, and the read below logs that case.
        if (AndroidSystem.executeSystemCommand("screencap -p " + screenshot) != null) {
            try {
                response.setImage(Base64.getEncoder().encodeToString(
                        FileUtils.readFileToByteArray(screenshot)));
            } catch (IOException e) {
                Log.e(TAG, "Cannot read screenshot: " + e.getMessage());
            }
            // Deleted after reading so screenshots do not pile up in the cache; this also runs
            // after a failed read.
            FileUtils.deleteQuietly(screenshot);
        }
        sendResponse(response);
    }

    public void sendDeviceStatus() {
        DeviceControl context = DeviceControl.getInstance();
        // A new hardware object for each call, so nothing is cached between status reports.
        IHardwareDevice hardwareDevice = new HardwareDeviceImpl(context);
        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
        // below.
        Map<String, Object> status = new LinkedHashMap<>();
        int cpuCount = Cpu.getTotalCount();
        List<String[]> cpuInfo = new ArrayList<>();
        // One entry per CPU index, 0 to cpuCount-1; an entry may be null where a CPU has no
        // readable figures.
        for (int id = 0; id < cpuCount; id++) {
            cpuInfo.add(Cpu.getCpuInfo(id));
        }
        status.put("cpuCount", cpuCount);
        status.put("cpuInfo", cpuInfo);
        status.put("loadAverage", Cpu.getLoadAverage(null));
        status.put("cpuTemperature", Cpu.getCpuTemperature(context));
        status.put("cpuUsage", Cpu.getCPUUsage(context, null));
        status.put("hdmiPlugged", hardwareDevice.isHdmiCablePlugged());
        status.put("resolution", hardwareDevice.getCurrentResolution());
        status.put("boxLocked", hardwareDevice.getBoxLockedStatus());
        emit(EVENT_DEVICE_STATUS, status);
    }
}
