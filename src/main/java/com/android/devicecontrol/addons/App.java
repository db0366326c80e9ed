/*
 * Installs, updates and uninstalls APKs on the device, either as a batch pushed through
 * AppUpdatesReceiver or as a single remote action identified by a remote action id. A batch runs
 * each app in list order on one RxJava single-thread scheduler: an optional data clear or
 * uninstall, then a download into the external cache, then a package install through
 * PackageManagerHelper. During the download the calling thread blocks on this object's monitor
 * until the download listener signals. Install outcomes arrive later through
 * processInstallationResult, which records each package's status in a shared map and, once every
 * batch app has one, summarises, saves entities and reports. Because the current app, its info
 * prefix, the remote action id and the download state live in instance fields, only one install
 * can be in flight at a time, and init must run before destroy.
 */
package com.android.devicecontrol.addons;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.receivers.AppUpdatesReceiver;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.android.devicecontrol.utils.Utils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.wetek.services.newapiretrofit.models.AppData;
import com.wetek.services.newapiretrofit.models.BootstrapData;
import com.wetek.services.newapiretrofit.models.ErrorFailure;
import com.wetek.services.utils.SystemPropertiesProxy;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class App extends Addon {

    private static final String TAG = "AppAddon";
    /**
     * Values of mDownloadStatus: NONE before any download, DOWNLOADING while the installing thread
     * waits, then COMPLETE or FAILED as set by the download listener to end that wait.
     */
    private final static int DOWNLOAD_STATUS_NONE = -2;
    private final static int DOWNLOAD_STATUS_DOWNLOADING = -1;
    private final static int DOWNLOAD_STATUS_DOWNLOAD_COMPLETE = 0;
    private final static int DOWNLOAD_STATUS_DOWNLOAD_FAILED = 1;

    /**
     * Error codes passed to sendInfoFailure to tell a failed download from a failed install.
     */
    public final static int ERROR_DOWNLOADING = 0;
    public final static int ERROR_INSTALLING = 1;

    /**
     * Written by the download listener thread and read by the thread waiting in install; both
     * sides use this object's monitor to hand the change over.
     */
    private int mDownloadStatus = DOWNLOAD_STATUS_NONE;

    private AppUpdatesReceiver mCheckAppUpdatesReceiver;
    private ThinDownloadManager mThinDownloadManager;
    private PackageManagerHelper mPackageManagerHelper;

    private Handler mainHandler;

    /**
     * Maps a package name to its last known status, either a PackageInstaller status or HTTP
     * 400/500 for download problems. It is created lazily and cleared at the start and end of each
     * batch. Keys are package names, so duplicate packages in one batch share one entry.
     */
    private Map<String, Integer> mapProcessedApps;
    /**
     * Number of apps in the current batch; the batch summary is produced when mapProcessedApps
     * reaches this size.
     */
    private int appsToInstallCount = 0;
    /**
     * Entities built from the batch, used by updateEntities for successful packages and dropped
     * after the summary.
     */
    private List<AppEntity> appEntities;

    protected final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Null for batch installs and non-null for a single remote action; this decides whether
     * results are summarised per batch or answered to the remote side at once.
     */
    private String receivedRemoteActionId;
    /**
     * Invoked by showResult for results that do not belong to a remote action.
     */
    private Function0<Unit> sendDeviceStatusFunc;
    boolean showToasts;
    /**
     * The app currently being processed, and the id/package/version prefix built from it for error
     * messages.
     */
    private AppData appData;
    private String appAdditionalInfo;


    public App(){
        // Installs a process-wide RxJava error handler. Errors wrapped in UndeliverableException
        // are reported as install failures; any other throwable is ignored.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (throwable instanceof UndeliverableException) {
                    // Errors of merged sources that can no longer be delivered end up here;
                    // they are reported as installation failures.
                    String errorCause = throwable.getCause().getMessage();
                    String errorString =  appAdditionalInfo + errorCause;
                    Log.e(TAG, "Reported error: " + errorString);
                    // packageName and downloadedFile are fields set by installFromLocalFile, so
                    // the failure is recorded against whichever app was installed last.
                    addToProcessedApps(packageName, PackageInstaller.STATUS_FAILURE);
                    // The APK in the cache is removed so a failed file does not stay until the
                    // next cache cleanup.
                    if (downloadedFile != null){
                        FileUtils.deleteQuietly( downloadedFile);
                    }
                    sendResponse(errorString, HttpURLConnection.HTTP_BAD_REQUEST, receivedRemoteActionId);
                    sendInfoFailure(App.ERROR_INSTALLING,  errorString);
                }
            }
        });
    }

    @Override
    public Addon init(Context context) {
        // The receiver hands each received list of apps to installOrUpdate; register() returns the
        // receiver so destroy can unregister it.
        mCheckAppUpdatesReceiver = new AppUpdatesReceiver(this,
                 list -> {
                    installOrUpdate(list);
                    return Unit.INSTANCE;
                }
        ).register();
        return this;
    }

    @Override
    public void destroy() {
        // Assumes init has run; otherwise mCheckAppUpdatesReceiver is null here.
        mCheckAppUpdatesReceiver.unregister();
        mCheckAppUpdatesReceiver = null;

        // Disposes any batch chain still subscribed before the download manager is released.
        mDisposables.clear();

        if (mThinDownloadManager != null) {
            // Pending requests are cancelled before the manager is released and dropped, so the
            // next install creates a fresh one through getThinDownloadManager.
            mThinDownloadManager.cancelAll();
            mThinDownloadManager.release();
            mThinDownloadManager = null;
        }

        if (mainHandler != null) {
            // Drops toasts still queued for the main thread.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }

        // Resets the global handler set in the constructor, which affects the whole process and
        // not only this addon.
        RxJavaPlugins.setErrorHandler( null );

        this.sendDeviceStatusFunc = null;
    }

    public void setSendDeviceStatusFunc(Function0<Unit> sendDeviceStatusFunc) {
        this.sendDeviceStatusFunc = sendDeviceStatusFunc;
    }

    /**
     * Leaves showToasts unchanged when the offline bootstrap or its remote config is missing, so
     * the previous value stays in effect (false before the first load).
     */
    private void getShowToastsConfig() {
        BootstrapData bootstrapData = Repository.getInstance().loadOfflineBootstrap();
        if (bootstrapData != null && bootstrapData.getConfigs() != null && bootstrapData.getConfigs().getRemote() != null){
            showToasts = bootstrapData.getConfigs().getRemote().getToastActions();
        }
    }

    /**
     * Copies the id when present, plus the package name and version code; only entities with a
     * non-empty id are later stored by updateEntities.
     */
    private AppEntity buildAppEntity(AppData appData){
        AppEntity appEntity = new AppEntity();
        if (appData.getId() != null) {
            appEntity.setId(appData.getId());
        }else{
            appEntity.setVersionCode( appData.getVersionCode());
        }
        appEntity.setPackageName( appData.getPackageName());
        appEntity.setVersionCode( appData.getVersionCode());
        return appEntity;
    }

    public void installOrUpdate(List<AppData> apksList) {
        // Resets per-batch state; mapProcessedApps keeps its instance and is only emptied.
        count = 0;
        if (mapProcessedApps != null) {
            mapProcessedApps.clear();
        }
        getShowToastsConfig();
        // Removes APKs that earlier runs left in the external cache before new ones are downloaded
        // there.
        Utils.deleteDownloadedFiles(DeviceControl.getInstance().getExternalCacheDir());

        CompletableSource[] installSources = new CompletableSource[apksList.size()];

        appEntities = new ArrayList<>();
        appsToInstallCount = apksList.size();
        for (int index = 0; index < apksList.size(); index++) {
            AppData app = apksList.get(index);
            appEntities.add( buildAppEntity(app));
            // Each source does its whole job synchronously inside subscribe and completes
            // afterwards, so the merge runs the apps one after another in list order. The shared
            // fields appData and appAdditionalInfo depend on that order.
            installSources[index] = new CompletableSource() {
                @Override
                public void subscribe(CompletableObserver co) {
                    // The observer must receive onSubscribe before onComplete; an empty disposable
                    // is enough because nothing can be cancelled midway.
                    co.onSubscribe(Disposables.empty());
                    appData = app;
                    appAdditionalInfo = getAppInfo();
                    Log.i(TAG, " clear data: " + app.isClearData() + " " + app.getPackageName());
                    // Uninstalling the previous version also removes its data, so an explicit
                    // clear runs only when no uninstall is requested.
                    if (app.isClearData() && !app.isUninstallPrevious()) {
                        clearData(app.getPackageName());
                    } else if (app.isUninstallPrevious()) {
                        uninstall(app.getPackageName(), null);
                    }
                    // Blocks this scheduler thread until the download finishes. onComplete only
                    // means the install was started; the result arrives later through
                    // processInstallationResult.
                    install(app.getApkPath(), app.getPackageName(), app.getFileSize(), null);
                    co.onComplete();
                }
            };
        }

        // mergeArrayDelayError holds back errors until all sources finish, and subscribeOn moves
        // all the work off the caller's thread onto the single shared worker. For an empty list
        // the merge completes at once and appsToInstallCount stays 0.
        mDisposables.add(Completable.mergeArrayDelayError(installSources)
                .observeOn(Schedulers.single())
                .subscribeOn(Schedulers.single())
                .subscribe());
    }

    /**
     * Answers a remote action over the socket connection with a status code and a message.
     */
    private void sendResponse(String errorMessage, int statusCode, String remoteActionId) {
        RemoteResponse response = new RemoteResponse(statusCode, remoteActionId);
        response.setErrorMessage( errorMessage );
        ISocketIoImpl.INSTANCE.sendResponse(response);
    }

    /**
     * Reports a failure to the backend through Repository; appError is ERROR_DOWNLOADING or
     * ERROR_INSTALLING.
     */
    public void sendInfoFailure(int appError, String errorData) {
        ErrorFailure errorFailure = new ErrorFailure();
        errorFailure.setErrorData(errorData);
        errorFailure.setErrorCode(appError);
        Repository.getInstance().sendInstallFailure(errorFailure);
    }

    /**
     * Single-app entry without a remote action id. appAdditionalInfo is not rebuilt here, so
     * messages keep the prefix last computed in installOrUpdate.
     */
    public void install(AppData app) {
        appData = app;
        install( appData.getApkPath(), appData.getPackageName(), appData.getFileSize(),null);
    }

    /**
     * Builds the error prefix. For example, id 42, package a.b, version code 7 and version name
     * 1.2 give "42 a.b 7 1.2 " followed by a newline and "Error: ". Returns an empty string when
     * no app is current.
     */
    private String getAppInfo(){
        StringBuilder info = new StringBuilder();
        if (appData != null){
            info.append(appData.getId()).append(" ").append(appData.getPackageName())
                    .append(" ").append(appData.getVersionCode())
                    .append(" ").append(appData.getVersionName()) . append(" \nError: ");
            return info.toString();
        }
        Log.i(TAG,"App data is null");
        return "";
    }

    /**
     * Chooses a path by the URL. An empty URL fails at once, one starting with / is installed from
     * that path, http or https is downloaded to the cache first, and anything else is rejected.
     * Every failure records a code for the package so a batch can still reach its count.
     */
    public void install(String downloadUrl, String packageName, int fileSize, String remoteActionId) {
        receivedRemoteActionId = remoteActionId;
        if (TextUtils.isEmpty(downloadUrl)) {
            Log.i(TAG, "[install] Download URL empty, aborting...");
            // Sets the persistent system property persist.sys.isInstallEnabled to false, as the
            // other download-side failures also do.
            SystemPropertiesProxy.set("persist.sys.isInstallEnabled", "false");
            String info =  appAdditionalInfo +"Download url empty, aborting installation.";
            addToProcessedApps(packageName, HttpURLConnection.HTTP_INTERNAL_ERROR);
            sendResponse(info, HttpURLConnection.HTTP_INTERNAL_ERROR, remoteActionId);
            sendInfoFailure(App.ERROR_DOWNLOADING, info);
        } else {
            if (downloadUrl.startsWith("/")) {
                installFromLocalFile(new File(downloadUrl), packageName);
            } else if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
                //firstly check available space
                File downloadDir = DeviceControl.getInstance().getExternalCacheDir();
                try {
                    // A fileSize of -1 skips the space check. If the check throws RemoteException,
                    // the error is only printed and the download goes ahead.
                    if (fileSize != -1 && !Utils.checkSpaceForFile( downloadDir, fileSize)) {
                        addToProcessedApps(packageName, HttpURLConnection.HTTP_INTERNAL_ERROR);

                        String info = appAdditionalInfo + " Not enough space for download.";
                        Log.i(TAG, "[install]: " +  info );
                        sendResponse(info, HttpURLConnection.HTTP_INTERNAL_ERROR, remoteActionId);
                        sendInfoFailure(App.ERROR_DOWNLOADING, info );
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "[install] Downloading application from " + downloadUrl);

                // nextInt's upper bound is exclusive, so file names run from 1.apk to 1023.apk in
                // the external cache.
                int fileSuffix = ThreadLocalRandom.current().nextInt(1, 1024);
                File destinationFile = new File(DeviceControl.getInstance().getExternalCacheDir(), fileSuffix + ".apk");
                Log.i(TAG, "Download destination: " + destinationFile.getAbsolutePath());
                // DefaultRetryPolicy here gives a 10000 ms timeout, up to 5 retries and a backoff
                // multiplier of 1.0, so the timeout does not grow between attempts.
                DownloadRequest request = new DownloadRequest(Uri.parse(downloadUrl))
                        .setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f))
                        .setDestinationURI(Uri.parse(destinationFile.getAbsolutePath()))
                        .setStatusListener(new DownloadStatusListenerV1() {
                            @Override
                            public void onDownloadComplete(DownloadRequest downloadRequest) {
                                // The status is set before notify, so the waiting loop sees a
                                // final value when it wakes.
                                mDownloadStatus = DOWNLOAD_STATUS_DOWNLOAD_COMPLETE;
                                synchronized (App.this) {
                                    App.this.notify();
                                }
                                Log.i(TAG, "[install] Download completed");
                            }

                            @Override
                            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                mDownloadStatus = DOWNLOAD_STATUS_DOWNLOAD_FAILED;
                                synchronized (App.this) {
                                    App.this.notify();
                                }
                                Log.i(TAG, "[install] Download failed: " + errorCode + " " + errorMessage);
                            }

                            @Override
                            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {

                            }

                        });
                // Set before the request is queued, so a listener that fires quickly cannot have
                // its value overwritten by this assignment.
                mDownloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
                getThinDownloadManager().add(request);

                // Waits on this object's monitor, the same one the listener notifies and the
                // synchronized getters use. The while loop re-checks the status, which covers
                // spurious wakeups and a notify that came before wait was reached.
                synchronized (this) {
                    while (mDownloadStatus == DOWNLOAD_STATUS_DOWNLOADING) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and returns without recording a result,
                            // so in a batch this package never enters mapProcessedApps.
                            Thread.currentThread().interrupt();
                            return;
                        }

                    }
                }

                if (mDownloadStatus == DOWNLOAD_STATUS_DOWNLOAD_COMPLETE) {
                    Log.i(TAG, "[install] APK downloaded, installing...");
                    installFromLocalFile(destinationFile, packageName);
                } else if (mDownloadStatus == DOWNLOAD_STATUS_DOWNLOAD_FAILED) {
                    // A failed download records HTTP 400, which getFailureReason reports as
                    // "download failed". This toast is shown whatever showToasts says.
                    SystemPropertiesProxy.set("persist.sys.isInstallEnabled", "false");
                    showToastInfo("It wasn't possible to install the application");
                    addToProcessedApps(packageName, HttpURLConnection.HTTP_BAD_REQUEST);
                    sendResponse(appAdditionalInfo + ": Download failed.", HttpURLConnection.HTTP_BAD_REQUEST, remoteActionId);
                }
            } else {
                Log.d(TAG, "[install] URL " + downloadUrl + " is not valid");
                SystemPropertiesProxy.set("persist.sys.isInstallEnabled", "false");
                String response = appAdditionalInfo + "URL" + downloadUrl + " is not valid";
                addToProcessedApps(packageName, HttpURLConnection.HTTP_INTERNAL_ERROR);
                sendResponse(response, HttpURLConnection.HTTP_INTERNAL_ERROR, remoteActionId);
                sendInfoFailure(App.ERROR_DOWNLOADING, response);
            }
        }
    }

    File downloadedFile;
    private String packageName;

    /**
     * Stores the package and file in fields for the global RxJava error handler, then starts the
     * install. The install's own success or failure is delivered later to
     * processInstallationResult.
     */
    private void installFromLocalFile(File apkFile, String packageName) {
        this.packageName = packageName;
        this.downloadedFile = apkFile;
        // A missing or unreadable file records STATUS_FAILURE and is reported to the backend, but
        // no socket response is sent.
        if (!apkFile.exists() || !apkFile.canRead()) {
            Log.d(TAG, "[installFromLocalFile] File " + apkFile.getAbsolutePath() + " does not exist or is not readable");
            addToProcessedApps(packageName, PackageInstaller.STATUS_FAILURE);
            sendInfoFailure(App.ERROR_INSTALLING, appAdditionalInfo + "File" + apkFile.getAbsolutePath() + " does not exist or is not readable");
            return;
        }

        Log.i(TAG, "[installFromLocalFile] Installing application from " + apkFile.getAbsolutePath());
        PackageManagerHelper packageManagerHelper = getPackageManagerHelper();
        Log.i(TAG, "installFromLocalFile package: " + packageName);
        try {
            // Clears app data during the install only when the current AppData asks for it. The
            // last argument tells the helper whether the call belongs to a remote action.
            boolean dataDeleteFlag = appData != null && appData.isClearData();
            packageManagerHelper.installPackage(apkFile.getAbsolutePath(), packageName, dataDeleteFlag, receivedRemoteActionId != null);
        } catch (RemoteException e) {
            e.printStackTrace();
            // On RemoteException the APK is deleted and the failure is recorded, so the batch can
            // still reach its count.
            FileUtils.deleteQuietly( apkFile);
            addToProcessedApps(packageName, PackageInstaller.STATUS_FAILURE);
            sendInfoFailure(App.ERROR_INSTALLING, appAdditionalInfo + e.getMessage());
        }
    }

    private void showToastInfo(final String message) {
        // Created lazily on the main looper, because installs run on a background scheduler while
        // Toast must be shown from the UI thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeviceControl.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void uninstall(String packageName, String remoteActionId) {
        receivedRemoteActionId = remoteActionId;
        // An empty package name is rejected only for remote actions; batch calls pass it on to
        // deletePackage.
        if (TextUtils.isEmpty(packageName) && remoteActionId != null) {
            Log.i(TAG, "[uninstall] Invalid package name");
            sendResponse( appAdditionalInfo + " Invalid package name", HttpURLConnection.HTTP_BAD_REQUEST, remoteActionId);
        } else {
            PackageManagerHelper packageManagerHelper = getPackageManagerHelper();
            packageManagerHelper.deletePackage(packageName, remoteActionId != null);
        }
    }

    /**
     * Ignores empty package names. A later status for the same package overwrites the earlier one,
     * so the map size counts distinct packages.
     */
    private void addToProcessedApps(String packageName, int processed) {
        if (!TextUtils.isEmpty(packageName)) {
            if (mapProcessedApps == null) {
                mapProcessedApps = new HashMap<>();
            }
            Log.i(TAG, "Adding package: " + packageName);
            mapProcessedApps.put(packageName, processed);
        }
    }

    /**
     * Only SESSION_API_PACKAGE_INSTALLED is handled here. In batch mode the summary fires once the
     * number of distinct packages with a status equals appsToInstallCount; with 3 apps it fires on
     * the third distinct result. Remote actions get an immediate answer through showResult.
     */
    public void processInstallationResult(String action, int status, String packageName) {
        if (action.equals("SESSION_API_PACKAGE_INSTALLED")) {
            addToProcessedApps(packageName, status);
            if (receivedRemoteActionId == null) {
                Log.i(TAG, "status= " + status + " nr of apps to install: " + appsToInstallCount + " processed: " + mapProcessedApps.size());
                if (appsToInstallCount == mapProcessedApps.size()) {
                    Log.i(TAG, "appsToInstallCount= " + appsToInstallCount + " size processed: " + mapProcessedApps.size());
                    showBatchResult();
                }
            } else {
                showResult(action, status);
            }
        }
    }

    /**
     * Returns an empty string for STATUS_SUCCESS and for any code not listed, and showBatchResult
     * counts both as success. HTTP 400 and 500 are the codes stored for download problems.
     */
    private String getFailureReason(int status){
        String statusError = "";
        switch (status) {
            case PackageInstaller.STATUS_FAILURE:
                statusError = "failure";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                statusError = "blocked";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                statusError = "aborted";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                statusError = "invalid";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                statusError = "conflict";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                statusError = "storage failed";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                statusError = "incompatible";
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                statusError = "download failed";
                break;
        }
        return  statusError;
    }

    /**
     * With a.b succeeded and c.d in conflict, the text is "Success: a.b,  Failed: c.d reason:
     * conflict, ". Successful packages are saved through updateEntities before appEntities is
     * dropped, so entities are only used inside this loop.
     */
    private void showBatchResult() {
        StringBuilder successfullyInstalled = new StringBuilder();
        StringBuilder unsuccessfullyInstalled = new StringBuilder();
        for (Map.Entry<String, Integer> entry : mapProcessedApps.entrySet()) {
            String error = getFailureReason( entry.getValue());
            if (!TextUtils.isEmpty(error)) {
                unsuccessfullyInstalled.append(entry.getKey()).append(" reason: ").append( error).append(", ");
            } else {
                successfullyInstalled.append(entry.getKey()).append(", ");
                updateEntities(entry.getKey());
            }
        }
        if (appEntities != null) {
            appEntities.clear();
            appEntities = null;
        }
        if (successfullyInstalled.length() > 0) {
            successfullyInstalled.insert(0, "Success: ");
        }
        if (unsuccessfullyInstalled.length() > 0) {
            unsuccessfullyInstalled.insert(0, " Failed: ");
        }
        successfullyInstalled.append(unsuccessfullyInstalled);
        Log.i(TAG, successfullyInstalled.toString());
        if (showToasts)
            showToastInfo(successfullyInstalled.toString());
        // Empties the map and the download cache so the next batch starts from zero.
        if (mapProcessedApps != null) {
            mapProcessedApps.clear();
        }
        Utils.deleteDownloadedFiles(DeviceControl.getInstance().getExternalCacheDir());
        // The failure report carries the whole summary, prefixed with the info of the app
        // processed last.
        if (unsuccessfullyInstalled.length() > 0)
            sendInfoFailure( App.ERROR_INSTALLING, appAdditionalInfo + " " + successfullyInstalled.toString() );
    }

    /**
     * Counts remote results handled by showResult; it is only ever incremented, and
     * installOrUpdate resets it to 0.
     */
    int count;
    /**
     * Maps the PackageInstaller status to success or a reason; codes not listed, including the
     * HTTP ones, count as failure with an empty reason. Remote actions get a toast, an update
     * timestamp on install and a socket answer; otherwise the device status callback runs.
     */
    public void showResult(String action, int status) {
        String statusError = "";
        boolean statusSuccess = false;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                statusSuccess = true;
                statusError = "";
                break;
            case PackageInstaller.STATUS_FAILURE:
                statusError = "failure";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                statusError = "blocked";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                statusError = "aborted";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                statusError = "invalid";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                statusError = "conflict";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                statusError = "storage failed";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                statusError = "incompatible";
                break;
        }

        if (receivedRemoteActionId != null) {
            count++;
            String toastMessage = "";
            if (action.equals("SESSION_API_PACKAGE_INSTALLED")) {
                if (statusSuccess) {
                    toastMessage = "Application  successfully installed.";
                } else {
                    sendInfoFailure(App.ERROR_INSTALLING, "Cannot install application installation status: " + statusError);
                    toastMessage = "Cannot install application";
                }
                // Stores the current time as the last update time after any install attempt,
                // whether it succeeded or not.
                setUpdateTime(Calendar.getInstance().getTime());
            } else if (action.equals("SESSION_API_PACKAGE_UNINSTALLED")) {
                if (statusSuccess) {
                    toastMessage = "Application  successfully uninstalled.";
                } else {
                    toastMessage = "Cannot uninstall application ";
                }
            }
            if (showToasts)
                showToastInfo(toastMessage);

            if (statusSuccess) {
                // Success is answered with sendResponseWithImage; a failure gets HTTP 400 with the
                // toast text as its message.
                ISocketIoImpl.INSTANCE.sendResponseWithImage(receivedRemoteActionId);
            } else {
                sendResponse(toastMessage, HttpURLConnection.HTTP_BAD_REQUEST, receivedRemoteActionId);
            }
        } else {
            if (sendDeviceStatusFunc != null) {
                sendDeviceStatusFunc.invoke();
            }
        }
    }

    /**
     * Stamps matching entities with the current time in ISO-8601 and inserts them. Entities
     * without an id are skipped, and several entities for the same package are all inserted.
     */
    private void updateEntities(String processedApp) {
        Log.i(TAG, "Insert entity in db: " + processedApp);
        if (appEntities != null) {
            for (AppEntity appEntity : appEntities) {
                if (appEntity.getPackageName().equals(processedApp) && !TextUtils.isEmpty(appEntity.getId())) {
                    appEntity.setInstallationDate(DateTime.now().toString(ISODateTimeFormat.dateTime()));
                    Repository.getInstance().insert(appEntity);
                }
            }
        }
    }

    /**
     * Runs pm clear for the package as a separate process and waits for it. Returns the process
     * exit code, or -1 when the command cannot start or the wait is interrupted.
     */
    private int clearData(String packageName) {
        String cmd = "pm clear " + packageName;
        Log.i(TAG, "[executeAdbCommand] Executing " + cmd);
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            return proc.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Created lazily and synchronized on this object, the same monitor as the download wait in
     * install. It is called before that wait block starts, so the two do not overlap.
     */
    private synchronized ThinDownloadManager getThinDownloadManager() {
        if (mThinDownloadManager == null) {
            mThinDownloadManager = new ThinDownloadManager();
        }
        return mThinDownloadManager;
    }

    private synchronized PackageManagerHelper getPackageManagerHelper() {
        if (mPackageManagerHelper == null) {
            mPackageManagerHelper = new PackageManagerHelper();
        }
        return mPackageManagerHelper;
    }

    /**
     * Formats the date with Utils.DATE_FORMAT in the device's default locale and stores it through
     * Utils.setLastUpdateTime; being static, it needs no instance.
     */
    public static void setUpdateTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(Utils.DATE_FORMAT, Locale.getDefault());
        String dateAsString = formatter.format(date);

        android.util.Log.i(TAG, "Setting last time update verification: " + dateAsString);
        Utils.setLastUpdateTime(dateAsString);
    }
}
