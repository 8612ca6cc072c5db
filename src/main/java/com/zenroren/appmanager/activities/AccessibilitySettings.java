/*
 * Shows controls for screen brightness, adaptive brightness and the media, call, alarm and ring
 * volumes, and writes user changes to system settings and AudioManager. A user drag on a seek bar
 * is mapped from the bar's own range onto a stream index or a linear brightness value and then
 * written. System changes reach the screen through a content observer on the brightness keys and a
 * broadcast receiver for audio changes, and both re-read system state and move the bars without
 * writing. The observer and receiver live from onStart to onStop, and onResume refreshes
 * everything once. Brightness writes need the write-settings grant, which is requested when it is
 * missing.
 */
package com.zenroren.appmanager.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.Utils.AccessibilityUtils;

public class AccessibilitySettings extends Activity {
    ImageView back_button;
    TextView brightness_level;
    SeekBar brightness_level_bar;
    ImageView brightness_adaptive;

    SeekBar media_volume_bar, call_volume_bar, alarm_volume_bar , ring_volume_bar;
    ImageView ring_icon;

    /**
     * These bounds feed the gamma conversions both ways; setBrightnessController replaces the
     * maximum with the device's setting before any refresh reads it.
     */
    int brightness_min = 1;
    int brightness_max = 255;

    // Intervals
    int volumeStep = 100;

    /**
     * Main-looper handler, so onChange runs on the UI thread and setBrightnessValues may touch
     * views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires for either brightness key, including writes made by this screen, so a drag or toggle
     * reaches the label, bar and switch through this path rather than through the listeners.
     */
    private final ContentObserver mBrightnessObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            setBrightnessValues();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibility_settings);

        back_button = findViewById(R.id.back_button);

        brightness_level = findViewById(R.id.brightness_level);
        brightness_level_bar = findViewById(R.id.brightness_level_bar);
        brightness_adaptive = findViewById(R.id.brightness_adaptive);

        media_volume_bar = findViewById(R.id.media_volume_bar);
        call_volume_bar = findViewById(R.id.call_volume_bar);
        ring_icon = findViewById(R.id.ring_icon);
        ring_volume_bar = findViewById(R.id.ring_volume_bar);
        alarm_volume_bar = findViewById(R.id.alarm_volume_bar);

        // The grant is requested before the user touches the brightness controls; this may finish
        // the activity if the system page cannot be opened.
        checkWriteSettingsPermission();
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Listeners are attached once here; the bars get their first positions later, in onResume.
        setBrightnessController();
        setAudioController();
    }
    private void setAudioController(){

        // Media Volume //
        media_volume_bar.setMax(volumeStep);
        media_volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags write volume; setProgress calls from setVolumeAndRingtoneValues
                // arrive with b false, so refreshing a bar never feeds back into AudioManager.
                if (b){
                    AudioManager audioManager = ((AudioManager) AccessibilitySettings.this.getSystemService(Context.AUDIO_SERVICE));
                    int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
                    // The bar's 0..volumeStep range and the stream's own min..max go to normalize,
                    // and the result is truncated to an int index; flag 0 sets it without showing
                    // the system volume panel.
                    int stepVol = (int) AccessibilityUtils.normalize(i, 0f, (float) volumeStep, volMin, volMax);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, stepVol, 0);
                    // Re-syncs every bar and the ring icon; the dragged bar keeps its position
                    // when its progress already maps to the index just set.
                    setVolumeAndRingtoneValues();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Call Volume //
        call_volume_bar.setMax(volumeStep);
        call_volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b){
                    AudioManager audioManager = ((AudioManager) AccessibilitySettings.this.getSystemService(Context.AUDIO_SERVICE));
                    int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    int volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
                    int stepVol = (int) AccessibilityUtils.normalize(i, 0f, (float) volumeStep, volMin, volMax);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, stepVol, 0);
                    setVolumeAndRingtoneValues();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Alarm Volume //
        alarm_volume_bar.setMax(volumeStep);
        alarm_volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b){
                    AudioManager audioManager = ((AudioManager) AccessibilitySettings.this.getSystemService(Context.AUDIO_SERVICE));
                    int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    int volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
                    int stepVol = (int) AccessibilityUtils.normalize(i, 0f, (float) volumeStep, volMin, volMax);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, stepVol, 0);
                    setVolumeAndRingtoneValues();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Ring Volume //
        ring_volume_bar.setMax(volumeStep);
        ring_volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b){
                    AudioManager audioManager = ((AudioManager) AccessibilitySettings.this.getSystemService(Context.AUDIO_SERVICE));

                    int RingMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    int RingMin = audioManager.getStreamMinVolume(AudioManager.STREAM_RING);
                    int stepRing = (int) AccessibilityUtils.normalize(i, 0f, (float) volumeStep, RingMin, RingMax);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, stepRing, 0);

                    // One bar drives two streams: the notification stream gets the same progress
                    // mapped onto its own index range, so the two can land on different indices.
                    int NotificationMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    int NotificationMin = audioManager.getStreamMinVolume(AudioManager.STREAM_NOTIFICATION);
                    int stepNotification = (int) AccessibilityUtils.normalize(i, 0f, (float) volumeStep, NotificationMin, NotificationMax);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, stepNotification, 0);
                    // Reset Ringtone/Vibrate/Mute. Only the user's drag sets the ringer mode, so a
                    // refresh keeps a mode set elsewhere, such as silent.
                    if (stepRing == 0){
                        // For example, progress that maps to ring index 0 gives vibrate, and any
                        // higher index gives normal, so dragging never selects silent.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    setVolumeAndRingtoneValues();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }
    private void setBrightnessController(){

        brightness_min = 1;
        // The device maximum, truncated to int, replaces the 255 default while the minimum stays
        // 1; this runs in onCreate, before onStart registers the observer that reads these bounds.
        brightness_max = (int) AccessibilityUtils.getMaximumScreenBrightnessSetting(AccessibilitySettings.this);

        brightness_level_bar.setMax(100);
        brightness_level_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b){
                    // Without the grant the write below throws, so the grant is asked for again.
                    if (!Settings.System.canWrite(AccessibilitySettings.this)) {
                        checkWriteSettingsPermission();
                        return;
                    }
                    // Normalize progress to 16 bit gamma and convert to linear scale using max brightness.
                    int progressScaled = (int) AccessibilityUtils.normalize(i, 0, 100, 0, AccessibilityUtils.GAMMA_SPACE_MAX);
                    int progressValue = AccessibilityUtils.convertGammaToLinear(progressScaled, brightness_min, brightness_max);

                    // The written value comes back through mBrightnessObserver, which redraws the
                    // label and moves the bar with a non-user change, so this branch is not
                    // re-entered.
                    Settings.System.putInt(AccessibilitySettings.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progressValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        brightness_adaptive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same grant check as the slider; without the grant the tap only reopens the
                // permission page.
                if (!Settings.System.canWrite(AccessibilitySettings.this)) {
                    checkWriteSettingsPermission();
                    return;
                }
                // An unset mode reads as manual; any mode other than manual counts as on and
                // becomes manual, and manual becomes automatic. The switch image is redrawn by the
                // observer, not here.
                if (Settings.System.getInt(AccessibilitySettings.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(AccessibilitySettings.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                } else {
                    Settings.System.putInt(AccessibilitySettings.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
            }
        });

    }

    /* Register & Unregister Observers */
    BroadcastReceiver volumeChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The three audio actions, and the headset and speakerphone actions on the versions
            // where onStart adds them to the filter, all lead to the same full refresh.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") || intent.getAction().equals("android.media.RINGER_MODE_CHANGED")
                    || intent.getAction().equals("android.media.VIBRATE_SETTING_CHANGED")) {
                setVolumeAndRingtoneValues();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    setVolumeAndRingtoneValues();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (intent.getAction().equals(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED)) {
                    setVolumeAndRingtoneValues();
                }
            }
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        // notifyForDescendants is false, so only these exact setting URIs trigger the observer;
        // one observer instance serves both keys.
        AccessibilitySettings.this.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, mBrightnessObserver);
        AccessibilitySettings.this.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, mBrightnessObserver);

        IntentFilter intentFilterVolume = new IntentFilter();
        intentFilterVolume.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilterVolume.addAction("android.media.RINGER_MODE_CHANGED");
        intentFilterVolume.addAction("android.media.VIBRATE_SETTING_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intentFilterVolume.addAction(Intent.ACTION_HEADSET_PLUG);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intentFilterVolume.addAction(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED);
        }
        // Updates that happen while the activity is stopped are not received, which is why
        // onResume re-reads everything.
        registerReceiver(volumeChangeListener, intentFilterVolume);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // One call removes mBrightnessObserver for both URIs it was registered with.
        AccessibilitySettings.this.getContentResolver().unregisterContentObserver(mBrightnessObserver);
        unregisterReceiver(volumeChangeListener);
    }

    /* Resume */
    @Override
    protected void onResume() {
        super.onResume();
        // Catches changes made while neither the observer nor the receiver was registered.
        setBrightnessValues();
        setVolumeAndRingtoneValues();
    }

    /* Volume */
    private void setVolumeAndRingtoneValues(){
        // Set Volume and Ringtone States
        // Reset Media Volume
        AudioManager audioManager = ((AudioManager) AccessibilitySettings.this.getSystemService(Context.AUDIO_SERVICE));
        int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A bar is moved only when its progress no longer maps to the stream's actual index, so a
        // bar the user just dragged keeps its exact position instead of snapping to the value
        // stepValue gives for that index.
        if ((int) AccessibilityUtils.normalize(media_volume_bar.getProgress(), 0f, volumeStep, volMin, volMax) != vol) {
            // stepValue maps the index back onto 0..volumeStep; this setProgress reports b false
            // to the listener, so nothing is written back.
            int stepScalePercent = AccessibilityUtils.stepValue(vol, volMin, volMax, volumeStep);
            media_volume_bar.setProgress(stepScalePercent);
        }
        // Reset Alarm Volume
        volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
        vol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        if ((int) AccessibilityUtils.normalize(alarm_volume_bar.getProgress(), 0f, volumeStep, volMin, volMax) != vol) {
            int stepScalePercent = AccessibilityUtils.stepValue(vol, volMin, volMax, volumeStep);
            alarm_volume_bar.setProgress(stepScalePercent);
        }
        // Reset Call Volume
        volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
        vol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if ((int) AccessibilityUtils.normalize(call_volume_bar.getProgress(), 0f, volumeStep, volMin, volMax) != vol) {
            int stepScalePercent = AccessibilityUtils.stepValue(vol, volMin, volMax, volumeStep);
            call_volume_bar.setProgress(stepScalePercent);
        }
        // Reset Ring Volume
        volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        volMin = audioManager.getStreamMinVolume(AudioManager.STREAM_RING);
        vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // Only the ring stream is checked; the notification stream that the ring bar also writes
        // is not shown on any bar.
        if ((int) AccessibilityUtils.normalize(ring_volume_bar.getProgress(), 0f, volumeStep, volMin, volMax) != vol) {
            int stepScalePercent = AccessibilityUtils.stepValue(vol, volMin, volMax, volumeStep);
            ring_volume_bar.setProgress(stepScalePercent);
        }
        // Update the ring icon to the current ringer mode
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            ring_icon.setImageResource(R.drawable.mute);
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ring_icon.setImageResource(R.drawable.vibrate);
        } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            ring_icon.setImageResource(R.drawable.ring);
        }
    }

    private void setBrightnessValues(){
        // Set brightness States
        // Reset Adaptive Brightness
        if (Settings.System.getInt(AccessibilitySettings.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            brightness_adaptive.setImageResource(R.drawable.switch_on);
        } else {
            brightness_adaptive.setImageResource(R.drawable.switch_off);
        }
        // Reset Brightness Level
        int linearBrightness = Settings.System.getInt(AccessibilitySettings.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        // Converted to gamma space with the same bounds used for writing, then taken as a
        // percentage of GAMMA_SPACE_MAX, so it fits the bar's 0..100 range.
        int progressValue = AccessibilityUtils.percentage(AccessibilityUtils.convertLinearToGammaFloat(linearBrightness, brightness_min, brightness_max),0, AccessibilityUtils.GAMMA_SPACE_MAX);
        // The same percentage feeds the label and the bar; the percent sign is appended after
        // formatting.
        brightness_level.setText(getString(R.string.percentage_value, progressValue) + "%");
        brightness_level_bar.setProgress(progressValue);
    }

    /* Other */
    private void checkWriteSettingsPermission() {
        // Below Android M nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(AccessibilitySettings.this)) {
                // Opens the system page where the user can grant write-settings to this package;
                // the result is not awaited, and later canWrite checks pick up the grant.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));

                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // If the page cannot be started, the screen shows a message and closes,
                    // because brightness cannot be changed without the grant.
                    Toast.makeText(AccessibilitySettings.this, R.string.settings_not_allowed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

}
