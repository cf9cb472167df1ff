/*
 * Runs device requests one at a time on a worker thread as an `IntentService`, picking a handler
 * by the `Intent`'s action. Each handler passes the intent to a downloader or parser object whose
 * `onSuccess`, `onFail` and `onProgress` overrides decide the outcome: success is broadcast under
 * the same action name, failure under an `ERROR_*` action. Reading statistics takes two steps,
 * because the downloaded bytes go to `StatisticParser` and `ACTION_READ_STATISTIC` is broadcast
 * only after parsing succeeds. Status and progress reach the user through one shared `Toast`
 * updated on the main thread.
 */
package ru.taltenor.eksisandroidlab;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Обрабатывает все обращения к устройству
 */

public class DeviceIntentService extends IntentService {

    /**
     * These strings serve both as incoming request actions and as the actions of the matching
     * success broadcasts.
     */
    public static final String ACTION_READ_INFORMATION = "DEVICE_INTENT_SERVICE_ACTION_READ_INFORMATION";
    public static final String ACTION_READ_STATISTIC = "DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC";
    public static final String ACTION_RESET_STATISTIC = "DEVICE_INTENT_SERVICE_ACTION_RESET_STATISTIC";
    public static final String ACTION_READ_STATISTIC_PARAMETERS = "DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS";
    public static final String ACTION_WRITE_STATISTIC_PARAMETERS = "DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS";

    public static final String ERROR_CONNECTION_DEVICE = "DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE";
    public static final String ERROR_NOT_PAIRED = "DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED";
    public static final String ERROR_BLUETOOTH_DISABLED = "DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED";
    public static final String ERROR_USB_DENIED = "DEVICE_INTENT_SERVICE_USB_DENIED";
    public static final String ERROR_PARSING_STATISTIC = "DEVICE_INTENT_SERVICE_ERROR_PARSING_STATISTIC";

    private static final int INTENT_SERVICE_ID = 13330;


    public DeviceIntentService() {
        super(DeviceIntentService.class.getName());
    }

    /**
     * Static, so every message reuses one `Toast` and replaces its text instead of queuing
     * separate toasts.
     */
    private static Toast mToast;

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The action must be non-null, since a switch on a null `String` throws
        // `NullPointerException`; unknown actions are ignored.
        switch (intent.getAction()) {
            case ACTION_READ_INFORMATION:
                getInformation(intent);
                break;
            case ACTION_READ_STATISTIC:
                getStatistic(intent);
                break;
            case ACTION_RESET_STATISTIC:
                resetStatistic(intent);
                break;
            case ACTION_READ_STATISTIC_PARAMETERS:
                getStatisticParameters(intent);
                break;
            case ACTION_WRITE_STATISTIC_PARAMETERS:
                // The settings to write arrive as a `Serializable` extra keyed by the
                // `StatisticParameters` class name.
                setStatisticParameters(intent, (StatisticParameters) intent.getSerializableExtra(StatisticParameters.class.getName()));
                break;

        }
    }

    // Считать информацию об устройстве
    private void getInformation(Intent intent) {
        showToast(getString(R.string.reading_device_information));

        new DeviceInformationDownloader(this) {
            @Override
            public void onFail() {
                Intent data = new Intent(ERROR_CONNECTION_DEVICE);
                sendBroadcast(data);
            }

            @Override
            public void onSuccess(DeviceInformation deviceInformation) {
                Intent data = new Intent(ACTION_READ_INFORMATION);
                // Receivers must read the result using the `DeviceInformation` class name as the
                // extra key.
                data.putExtra(DeviceInformation.class.getName(), deviceInformation);
                sendBroadcast(data);
            }
        }.getDeviceInformation(intent);
    }

    // Загрузить статистику с устройства
    private void getStatistic(Intent intent) {
        showToast(getString(R.string.downloading_statistic));

        new StatisticDownloader(this) {
            @Override
            public void onFail() {
                Intent data = new Intent(ERROR_CONNECTION_DEVICE);
                sendBroadcast(data);
            }

            @Override
            public void onSuccess(byte[] invertedStatistic) {
                // No broadcast here: success is reported only once the parser finishes.
                parseStatistic(intent, invertedStatistic);
            }

            @Override
            public void onProgress(double progress) {
                // Progress is multiplied by 100 before formatting, so 0.42 is shown as 42.
                showToast(String.format(getString(R.string.statistic_download_progress), progress * 100));
            }
        }.getStatistic(intent);
    }

    // Распарсить загруженную статистику
    private void parseStatistic(Intent intent, byte[] invertedStatistic) {
        showToast(getString(R.string.statistic_parsing));

        new StatisticParser(this) {
            @Override
            public void onFail() {
                // Parse failures get their own action, so receivers can tell them apart from
                // connection errors.
                Intent data = new Intent(ERROR_PARSING_STATISTIC);
                sendBroadcast(data);
            }

            @Override
            public void onSuccess() {
                Intent data = new Intent(ACTION_READ_STATISTIC);
                sendBroadcast(data);
            }

            @Override
            public void onProgress(double progress) {
                showToast(String.format(getString(R.string.statistic_parsing_progress), progress * 100));
            }
        }.parseStatistic(intent, invertedStatistic);
    }

    // Сбросить всю статистику на устройстве
    private void resetStatistic(Intent intent) {
        // Reset reuses `StatisticDownloader` and shows no toast; success only broadcasts the
        // action, and both the returned bytes and progress are ignored.
        new StatisticDownloader(this) {
            @Override
            public void onFail() {
                Intent data = new Intent(ERROR_CONNECTION_DEVICE);
                sendBroadcast(data);
            }

            @Override
            public void onSuccess(byte[] invertedStatistic) {
                Intent data = new Intent(ACTION_RESET_STATISTIC);
                sendBroadcast(data);
            }

            @Override
            public void onProgress(double progress) {

            }
        }.resetStatistic(intent);
    }

    // Считать настройки статистики
    private void getStatisticParameters(Intent intent) {
        showToast(getString(R.string.reading_statistic_settings));

        new StatisticParametersDownloader(this) {
            @Override
            public void onFail() {
                Intent data = new Intent(ERROR_CONNECTION_DEVICE);
                sendBroadcast(data);
            }

            @Override
            public void onSuccess(StatisticParameters statisticParameters) {
                Intent data = new Intent(ACTION_READ_STATISTIC_PARAMETERS);
                data.putExtra(StatisticParameters.class.getName(), statisticParameters);
                sendBroadcast(data);
            }
        }.getStatisticParameters(intent);
    }

    // Записать настройки статистики
    private void setStatisticParameters(Intent intent, StatisticParameters statisticParameters) {
        showToast(getString(R.string.writing_statistic_settings));

        // Writing reuses the downloader class; the settings passed to `onSuccess` are not
        // forwarded, only the action is broadcast.
        new StatisticParametersDownloader(this) {
            @Override
            public void onFail() {
                Intent data = new Intent(ERROR_CONNECTION_DEVICE);
                sendBroadcast(data);
            }

            @Override
            public void onSuccess(StatisticParameters statisticParameters) {
                Intent data = new Intent(ACTION_WRITE_STATISTIC_PARAMETERS);
                sendBroadcast(data);
            }
        }.setStatisticParameters(intent, statisticParameters);
    }

    private void showToast(final String text) {

        // `onHandleIntent` runs on a worker thread, so the `Toast` is created and shown by posting
        // to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // The first call creates the `Toast` with the application context; later calls
                // change its text and show it again.
                if(mToast==null)
                    mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                else
                    mToast.setText(text);
                mToast.show();
            }
        });

    }

}
