/*
 * Tracks near/far readings from the sensor that getDefaultSensor(8) returns and runs a Runnable on
 * every reading. Callers build it with create, call start to look up the sensor lazily and
 * register for events, read isNear from the callback, and call stop to unregister. The instance is
 * its own SensorEventListener, so each reading updates isNear before the callback runs.
 */
package com.selvevik.asiamessenger.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.selvevik.asiamessenger.utils.timing.ThreadDebug;

public class ProximitySensor implements SensorEventListener
{
  private final Runnable distanceListener;
  
  private final SensorManager sensorManager;
  
   private Sensor sensor = null;
  
   /**
    * False until the first reading arrives.
    */
   private boolean isNear = false;
  
   private ProximitySensor(Context context, Runnable distanceListener)
  {
    Log.d("AppRTCProximitySensor", "AppRTCProximitySensor" + ThreadDebug.getThreadInfo());
    this.distanceListener = distanceListener;
    this.sensorManager = ((SensorManager)context.getSystemService("sensor"));
  }
  
   static ProximitySensor create(Context context, Runnable runnable)
  {
    return new ProximitySensor(context, runnable);
  }
  
  public boolean start()
  {
    Log.d("AppRTCProximitySensor", "start" + ThreadDebug.getThreadInfo());
    // Returns false without registering when the device has no such sensor.
    if (!initSensor()) {
      return false;
    }
    this.sensorManager.registerListener(this, this.sensor, 3);
    return true;
  }
  
  public void stop()
  {
    Log.d("AppRTCProximitySensor", "stop" + ThreadDebug.getThreadInfo());
    // Nothing was registered if the sensor was never found, so there is nothing to unregister.
    if (this.sensor == null) {
      return;
    }
    this.sensorManager.unregisterListener(this, this.sensor);
  }
  
  public boolean isNear()
  {
    return this.isNear;
  }
  
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    ThreadDebug.assertIsTrue(sensor.getType() == 8);
    // An accuracy of 0 is only logged; readings keep being processed.
    if (accuracy == 0) {
      Log.e("AppRTCProximitySensor", "The values returned by this sensor cannot be trusted");
    }
  }
  
  @Override
  public final void onSensorChanged(SensorEvent event)
  {
    ThreadDebug.assertIsTrue(event.sensor.getType() == 8);
    
    float distanceInCentimeters = event.values[0];
    // Any distance below the sensor's maximum range counts as near: with a 5 cm range, a reading
    // of 0 is near and 5 is far. This needs sensor to be set, which start ensures before events
    // arrive.
    if (distanceInCentimeters < this.sensor.getMaximumRange()) {
      Log.d("AppRTCProximitySensor", "Proximity sensor => NEAR state");
      this.isNear = true;
    } else {
      Log.d("AppRTCProximitySensor", "Proximity sensor => FAR state");
      this.isNear = false;
    }
    // Runs after isNear is updated, so the Runnable reads the new state through isNear().
    if (this.distanceListener != null) {
      this.distanceListener.run();
    }
    Log.d("AppRTCProximitySensor", "onSensorChanged" + ThreadDebug.getThreadInfo() + ": accuracy=" + event.accuracy + ", timestamp=" + event.timestamp + ", distance=" + event.values[0]);
  }
  
  private boolean initSensor()
  {
    // Lookup happens once; later start calls reuse the cached sensor.
    if (this.sensor != null) {
      return true;
    }
    this.sensor = this.sensorManager.getDefaultSensor(8);
    if (this.sensor == null) {
      return false;
    }
    logSensorInfo();
    return true;
  }
  
  @SuppressLint({"NewApi"})
  private void logSensorInfo()
  {
    if (this.sensor == null) {
      return;
    }
    StringBuilder info = new StringBuilder("Proximity sensor: ");
    info.append("name=" + this.sensor.getName());
    info.append(", vendor: " + this.sensor.getVendor());
    info.append(", power: " + this.sensor.getPower());
    info.append(", resolution: " + this.sensor.getResolution());
    info.append(", max range: " + this.sensor.getMaximumRange());
    // Each getter is added only from the API level that introduced it, which is why the NewApi
    // lint warning is suppressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      info.append(", min delay: " + this.sensor.getMinDelay());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      info.append(", type: " + this.sensor.getStringType());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      info.append(", max delay: " + this.sensor.getMaxDelay());
      info.append(", reporting mode: " + this.sensor.getReportingMode());
      info.append(", isWakeUpSensor: " + this.sensor.isWakeUpSensor());
    }
    Log.d("AppRTCProximitySensor", info.toString());
  }
}
