/*
 * Estimates walking steps from a stream of scalar samples on its own thread and keeps a
 * dead-reckoned position. pushSample queues values, and run moves them into a sliding window. From
 * that window it periodically re-estimates the step period by autocorrelation. Each time one
 * period has passed, run advances the position 0.75 along the heading summed by addHeadingChange.
 * startTracking starts the thread on first use along with a broadcast chain that sends position,
 * heading and peak correlation every 500 ms. stopTracking ends only that chain.
 */
package es.zaltaren.sdk.v1;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

final class Pedometer extends Thread {
  LocalBroadcastManager broadcastManager;
  private double timeStep;
  private int minLag;
  private int maxLag;
  private int bufferSize;
  private int sampleCount = 0;
  private long nextStepTime = 0;
  /**
   * Seconds per step; 0 while no walking period is found. Only run writes it.
   */
  private float stepDuration = 0.0f;
  private LinkedBlockingQueue<Float> samples;
  private float posX = 0.0f;
  private float posY = 0.0f;
  private float heading = 0.0f;
  private ArrayList<Float> window;
  private ArrayList<Integer> peaks;
  private float[] correlations;
  private float peakCorrelation = 0.0f;
  private final Handler handler = new Handler();
  private boolean running = true;

  public Pedometer(double frequency, LocalBroadcastManager broadcastManager) {
    this.broadcastManager = broadcastManager;
    this.timeStep = 0.06;
    // With timeStep 0.06, minLag is floor(5.5) = 5 and maxLag is ceil(41.67) = 42. So bufferSize
    // is 84, and the 37 lags from 5 to 41 are scored.
    this.minLag = (int) Math.floor(0.33 / this.timeStep);
    this.maxLag = (int) Math.ceil(2.5 / this.timeStep);
    this.bufferSize = this.maxLag * 2;
    this.correlations = new float[(this.maxLag - this.minLag)];
    this.peaks = new ArrayList<>();
    this.samples = new LinkedBlockingQueue<>();
    this.window = new ArrayList<>();
    this.window.ensureCapacity(this.bufferSize + 1);
    // The window starts full of zeros, so correlation can run before 84 real samples arrive. Index
    // 0 holds the newest sample.
    for (int i = 0; i < this.bufferSize; i++) {
      this.window.add(0.0f);
    }
  }

  /**
   * Any pending broadcast callback is replaced, so there is one 500 ms chain even when a stop and
   * a start come in one pass. Broadcasts run on the Looper of the thread that created this object.
   */
  public final void startTracking() {
    this.running = true;
    this.handler.removeCallbacks(this.broadcastTask);
    this.handler.postDelayed(this.broadcastTask, 500);
    if (!isAlive()) {
      start();
    }
  }

  public final void stopTracking() {
    // The worker thread keeps taking samples and moving the position. Only the broadcast chain
    // stops.
    this.running = false;
  }

  @Override
  public final void run() {
    try {
      while (true) {
        // take blocks until pushSample supplies a value. Inserting at the front and removing index
        // bufferSize keeps the window at 84 entries.
        this.window.add(0, this.samples.take());
        this.window.remove(this.bufferSize);
        Float[] values = this.window.toArray(new Float[this.window.size()]);
        this.sampleCount++;
        // The period estimate is redone every minLag + 1 = 6 samples.
        if (this.sampleCount > this.minLag) {
          this.sampleCount = 0;
          float minLagSigma = 0.0f;
          // Normalized autocorrelation of the signal for every candidate step period
          int lag = this.minLag;
          while (lag < this.maxLag) {
            float sum1 = 0.0f;
            float sum2 = 0.0f;
            float squares1 = 0.0f;
            float squares2 = 0.0f;
            // The newest lag samples are compared with the lag samples just before them. The
            // largest lag, 41, reads up to index 81, inside the 84-entry window.
            for (int i = 0; i < lag; i++) {
              sum1 = sum1 + values[i];
              sum2 = sum2 + values[lag + i];
            }
            float mean1 = sum1 / lag;
            float mean2 = sum2 / lag;
            for (int i = 0; i < lag; i++) {
              squares1 = squares1 + (float) Math.pow(values[i] - mean1, 2.0);
              squares2 = squares2 + (float) Math.pow(values[lag + i] - mean2, 2.0);
            }
            float sigma1 = (float) Math.sqrt(squares1 / (lag - 1));
            float sigma2 = (float) Math.sqrt(squares2 / (lag - 1));
            if (lag == this.minLag) {
              minLagSigma = sigma2;
            }
            this.correlations[lag - this.minLag] = 0.0f;
            for (int j = 0; j < lag; j++) {
              this.correlations[lag - this.minLag] += (values[j] - mean1) * (values[lag + j] - mean2);
            }

            // Dividing by lag and both standard deviations gives a value close to a Pearson
            // correlation for this lag.
            this.correlations[lag - this.minLag] /= lag * sigma2 * sigma1;
            lag++;
          }
          // If the older block at the shortest lag barely varies (sigma under 0.1), no stepping is
          // assumed. continue also skips the step timing below.
          if (minLagSigma < 0.1) {
            this.stepDuration = 0.0f;
            continue;
          }
          ArrayList<Integer> maxCorrelations = new ArrayList<>();
          int k = 1;
          int n = this.correlations.length;
          while (k < n - 1) {
            // Only local maxima above 0.5 count, and index k stands for lag minLag + k. The first
            // and last lags cannot be peaks.
            if (this.correlations[k] > 0.5 && this.correlations[k] > this.correlations[k - 1] && this.correlations[k] > this.correlations[k + 1]) {
              maxCorrelations.add(k);
            }
            k++;
          }
          this.peaks.clear();
          if (maxCorrelations.size() > 0) {
            this.peaks.add(maxCorrelations.get(0));
            this.peakCorrelation = this.correlations[maxCorrelations.get(0)];
          }
          int maxCount = maxCorrelations.size();
          for (int k2 = 1; k2 < maxCount; k2++) {
            // A later maximum is kept only if it lies more than minLag / 2 = 2 indices after the
            // last kept one.
            if (maxCorrelations.get(k2) - this.peaks.get(this.peaks.size() - 1) > this.minLag / 2) {
              this.peaks.add(maxCorrelations.get(k2));
            }
          }
          if (this.peaks.size() == 0) {
            this.stepDuration = 0.0f;

          } else if (this.peaks.size() > 0) {
              // Only the first peak is used. Peak index 5 is lag 10, which gives 10 * 0.06 = 0.6
              // s. Lag 25 gives 1.5 s, which is over 1.25 and is halved to 0.75 s.
              this.stepDuration = ((float) this.minLag + this.peaks.get(0)) * ((float) this.timeStep);
            if (this.stepDuration > 1.25f) {
              this.stepDuration /= 2.0f;
            }
          } else if (this.peaks.size() > 1) {
            this.stepDuration = 0.0f;
            for (int k2 = 1; k2 < this.peaks.size(); k2++) {
              this.stepDuration += (float) (this.peaks.get(k2) - this.peaks.get(k2 - 1));
            }
            this.stepDuration = (float) (((double) this.stepDuration) * (this.timeStep / ((double) (this.peaks.size() - 1))));
          }
        }
        if (this.stepDuration != 0.0f) {
          long currentTime = System.currentTimeMillis();
          // A step is counted only when a sample arrives at or after nextStepTime. The next
          // deadline is then set stepDuration later, for example 600 ms for 0.6 s.
          if (this.nextStepTime > 0 && currentTime >= this.nextStepTime) {
            this.nextStepTime = 0;
            // Heading is treated as radians, and y uses sin(-heading), so a positive heading moves
            // y down.
            this.posX = this.posX+ 0.75f * ((float) Math.cos(this.heading));
            this.posY = this.posY+ 0.75f * ((float) Math.sin(-this.heading));
          }
          if (this.nextStepTime == 0) {
            this.nextStepTime = currentTime + ((long) Math.round(this.stepDuration * 1000.0f));
          }
        }
      }
    } catch (Exception e) {
      // Any exception, including an interrupt during take, ends the loop and the thread.
      Log.e("Podometro", "Problema con el podómetro: " + e);
    }
  }

  private final Runnable broadcastTask = new Runnable() {
    public final void run() {
      // Sends the values last written by the worker thread and addHeadingChange as float extras x,
      // y, yaw and nac.
      Intent podometroIntentBroadcast = new Intent("PODOMETER");
      podometroIntentBroadcast.putExtra("x", Pedometer.this.posX);
      podometroIntentBroadcast.putExtra("y", Pedometer.this.posY);
      podometroIntentBroadcast.putExtra("yaw", Pedometer.this.heading);
      podometroIntentBroadcast.putExtra("nac", Pedometer.this.peakCorrelation);
      Pedometer.this.broadcastManager.sendBroadcast(podometroIntentBroadcast);
      // After stopTracking, one more broadcast goes out at the next tick, and then the chain ends.
      if (Pedometer.this.running) {
        Pedometer.this.handler.postDelayed(Pedometer.this.broadcastTask, 500);
      } else {
        Pedometer.this.handler.removeCallbacks(Pedometer.this.broadcastTask);
      }
    }
  };

  public final void pushSample(Float toAdd) {
    // The queue has no set bound, so offer accepts up to Integer.MAX_VALUE entries, even after run
    // has ended.
    this.samples.offer(toAdd);
  }

  public final void addHeadingChange(Float heading) {
    // Heading is a running sum of changes, and the next step and the next broadcast use the new
    // total.
    this.heading=this.heading+heading;
  }
}
