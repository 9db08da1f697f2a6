/*
 * Shake screen that listens to the accelerometer while resumed and sends a shake request to the
 * server when the change between two samples is fast enough. On detection, canShake turns off
 * further detection and the screen switches to the animation. The server reply or an error turns
 * detection back on through the Handler. The listener is registered in onResume and removed in
 * onPause and onDestroy, so no readings arrive in the background. A parsed reply also sets result
 * code 1004 for the caller.
 */
package com.belromex.newss;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.ToastUtils;
import com.belromex.newss.view.GifView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 摇一摇
 */
@ContentView(R.layout.act_shake)
public class ShakeActivity extends BaseActivity implements SensorEventListener {

    private Context context;
    private SensorManager sensorManager = null;
    private Sensor accelerometer;//加速度传感器
    /**
     * Previous reading on each axis, starting at 0; compared with the next sampled reading to get
     * the change.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    private static final int SHAKE_THRESHOLD = 2000;// 摇晃速度阈值
    /**
     * Time of the last sampled reading, not only of the last detected shake; starts at 0.
     */
    private long lastShakeTime;
    /**
     * Readings closer than this many milliseconds to the previous sample are dropped, which also
     * keeps the speed divisor at 70 or more.
     */
    private static final int MIN_SHAKE_INTERVAL = 70;// 触发的时间间隔
    /**
     * False while a request is pending, so one shake sends one request.
     */
    private boolean canShake;
    @ViewInject(R.id.iv_shake_gif)
    private GifView shakeGif;// gif动画
    @ViewInject(R.id.iv_shake_j)
    private ImageView shakeImage;// 静止或震动时的手机背景图
    @ViewInject(R.id.title_layout_tv)
    private TextView titleText;
    @ViewInject(R.id.ll_shake_prompt)
    private LinearLayout promptLayout;// 弹框提示区
    @ViewInject(R.id.tv_prompt)
    private TextView promptText;// 提示 文本

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        context = this;
        canShake = true;
        //设置title标题
        titleText.setText(getResources().getString(R.string.shake_name));
        shakeGif.setMovieResource(R.raw.bg_shake_d);
        setShakingState(true);
        // 获取 传感器 管理器
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //程序退到后台，取消注册传感管理器
        sensorManager.unregisterListener(this);
    }

    @Event(value = R.id.title_leftLayout, type = View.OnClickListener.class)
    private void title_leftLayoutClick(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // Looked up on each resume. If the device has no accelerometer, nothing is registered
            // and shaking never triggers.
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (accelerometer != null) {
            // 注册监听器：第一个参数是Listener，第二个参数是所得传感器，第三个参数是获取传感器信息的频率
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);//还有SENSOR_DELAY_UI、SENSOR_DELAY_FASTEST、SENSOR_DELAY_NORMAL
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (canShake) {
            long curTime = System.currentTimeMillis();
            // 每70ms检测一次
            long timeInterval = (curTime - lastShakeTime);
            // On the first reading lastShakeTime is 0, so the interval is the whole epoch time and
            // the speed is near zero. The jump from the zero start values therefore does not
            // trigger.
            if (timeInterval >= MIN_SHAKE_INTERVAL) {
                lastShakeTime = curTime;
                float x = sensorEvent.values[0];// x轴方向的重力加速度，向右为正
                float y = sensorEvent.values[1];// y轴方向的重力加速度，向前为正
                float z = sensorEvent.values[2];// z轴方向的重力加速度，向上为正
                // 计算三轴的变化值
                float deltaX = x - lastX;
                float deltaY = y - lastY;
                float deltaZ = z - lastZ;
                lastX = x;
                lastY = y;
                lastZ = z;
                // Magnitude of the change, divided by the elapsed ms and scaled by 10000. Example:
                // deltas of 12, 16 and 0 give 20; over 100 ms that is 20 / 100 * 10000 = 2000,
                // which reaches the threshold. The same change over 200 ms gives 1000 and does
                // not.
                double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                        / timeInterval * 10000;
                // 达到速度阀值，发起摇一摇请求
                if (speed >= SHAKE_THRESHOLD) {
                    onShakeDetected();
                }
            }
        }
    }

    private void onShakeDetected() {
        RequestParams params = new RequestParams(HttpUtil.ShakeURL);
        sendShakeRequest(params, 0);
        // Message 2 turns detection off and shows the animation while the request is in flight.
        // The reply message 0 or the error message 1 brings back the still image.
        handler.sendMessage(handler.obtainMessage(2));
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 正常显示提示
                    String str = (String) msg.obj;
                    promptLayout.setVisibility(View.VISIBLE);
                    promptText.setText(str);
                    setShakingState(true);
                    break;
                case 1:
                    setShakingState(true);
                    break;
                case 2:// 显示摇晃动画 隐藏提示
                    setShakingState(false);
                    promptLayout.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };


    /**
     * @param isShake true:显示静止的手机图片并允许摇晃,false:禁止摇晃并显示摇晃动画 gif图片
     */
    private void setShakingState(boolean isShake) {
        // Both branches set canShake together with the visuals, so the sensor callback accepts
        // shakes only while the still image is shown.
        if (isShake) {
            // 显示静止的手机图片。可摇晃
            shakeImage.setVisibility(View.VISIBLE);
            shakeGif.setVisibility(View.GONE);
            shakeGif.setPaused(true);
            canShake = true;
        } else {
            // 显示震动的 手机gif动画
            shakeImage.setVisibility(View.GONE);
            canShake = false;
            shakeGif.setPaused(false);
            shakeGif.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onDestroy() {
        // 取消注册
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        super.onDestroy();
    }

    private void sendShakeRequest(RequestParams params, final int code) {
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    LogUtil.e("tag", result);
                    JSONObject objectResult = new JSONObject(result);
                    // A reply missing ret or award throws JSONException, which goes to onError and
                    // turns shaking back on.
                    int ret = objectResult.getInt("ret");
                    String award = objectResult.getString("award");
                    setResult(1004);
                    // A reply within 2000 ms of the last sampled reading is delayed by a further
                    // full 2000 ms. For example, a reply after 500 ms shows the prompt about 2500
                    // ms after the shake.
                    if (System.currentTimeMillis() - lastShakeTime < 2000) {
                        handler.sendMessageDelayed(handler.obtainMessage(0, award), 2000);
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, award));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(e, false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                handler.sendMessage(handler.obtainMessage(1));// 恢复可摇晃状态
                ToastUtils.showLongToast(context, getResources().getString(R.string.service_error));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

}
