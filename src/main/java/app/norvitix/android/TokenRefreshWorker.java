/*
 * Runs as a one-time WorkManager job that sends the stored push token to the API again and binds
 * the returned registration. enqueue snapshots the current epoch into the input data. doWork
 * checks that snapshot against PushState before starting and again after reading the WebView
 * cookie, and PushState.bindIfCurrent checks it once more under its lock before binding. A stale
 * snapshot, disabled notifications or a missing cookie ends the job as success, so it is not
 * rerun.
 */
package app.norvitix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Refreshes a confirmed Android registration while the session is still
 * valid. It is bound to the enablement epoch so permission changes, token
 * changes, disablement, and logout cannot be reversed by a late background
 * result.
 */
public final class TokenRefreshWorker extends Worker {
    private static final String NAME = "native-push-token-refresh";
    private static final String API_ORIGIN = "https://api.service.example";

    public TokenRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Nothing is queued while push is disabled. With REPLACE, each call supersedes a pending or
     * running refresh, so only the newest epoch snapshot survives. The job waits for a connected
     * network, and retries back off exponentially from 30 seconds.
     */
    static void enqueue(Context context) {
        if (!PushState.enabled(context)) return;
        Data input = new Data.Builder().putLong("epoch", PushState.epoch(context)).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TokenRefreshWorker.class)
            .setInputData(input)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
            NAME, ExistingWorkPolicy.REPLACE, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(NAME);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // A missing epoch reads as -1. The stored epoch starts at 0 and only grows, so such a job
        // never passes the check.
        long epoch = getInputData().getLong("epoch", -1);
        String token = PushState.token(context);
        if (!isCurrent(context, token, epoch)) return Result.success();
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return Result.success();
        }

        HttpsURLConnection connection = null;
        try {
            String cookie = currentCookie();
            if (cookie == null || cookie.isEmpty()) return Result.success();
            if (!isCurrent(context, token, epoch)) return Result.success();

            URL url = new URL(API_ORIGIN + "/api/push/native/subscriptions/refresh");
            connection = (HttpsURLConnection) url.openConnection();
            // With redirects off, a 3xx response reaches the status check below and ends the job
            // without a retry.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", UrlPolicy.ORIGIN);
            connection.setRequestProperty("Cookie", cookie);
            connection.setDoOutput(true);
            byte[] body = new JSONObject().put("token", token).toString()
                .getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int status = connection.getResponseCode();
            // Only 429 and 5xx responses are retried; any other non-200 status, such as 401 or
            // 404, is final.
            if (status == 429 || status >= 500) return retryWithinLimit();
            if (status != 200) return Result.success();

            JSONObject json;
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Caps the body at 32 KiB (32768 bytes); a larger response fails the job
                    // without a retry.
                    if (out.size() + read > 32 * 1024) return Result.failure();
                    out.write(buffer, 0, read);
                }
                json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()))
                    .optJSONObject("data");
            }
            if (json == null || !json.optBoolean("pushEnabled", false)) {
                return Result.success();
            }

            String registration = json.optString("nativeRegistrationId", "");
            // The registration must be 16 to 128 letters, digits, underscores or hyphens, so the
            // empty default is skipped. Reading the cookie again skips binding if the session
            // changed during the request.
            if (registration.matches("[A-Za-z0-9_-]{16,128}")
                    && cookie.equals(currentCookie()) && !isStopped()) {
                PushState.bindIfCurrent(context, token, epoch, registration);
            }
            return Result.success();
        } catch (Exception exception) {
            // Network, JSON and cookie-timeout errors are retried only while the snapshot is still
            // current.
            return isCurrent(context, token, epoch) ? retryWithinLimit() : Result.success();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCurrent(Context context, String token, long epoch) {
        return !isStopped() && RegistrationGuard.canBind(PushState.enabled(context),
            PushState.token(context), PushState.epoch(context), token, epoch);
    }

    private Result retryWithinLimit() {
        // The attempt count starts at 0, so attempts 0 through 4 return retry, and the sixth run,
        // with count 5, fails.
        return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
    }

    /**
     * Reads the cookie on the UI thread, then returns synchronously to this
     * background worker.
     */
    private static String currentCookie() throws Exception {
        // The lookup runs on the main looper. get waits at most 10 seconds and otherwise throws
        // TimeoutException into the catch in doWork.
        FutureTask<String> task = new FutureTask<>(() ->
            CookieManager.getInstance().getCookie(API_ORIGIN));
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
