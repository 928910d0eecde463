package com.belvato.nailthepitch;

import android.app.Application;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belvato.nailthepitch.Model.AppStates;

import unnamed.CustomizedExceptionHandler;

public class CustomApplication extends Application implements LifecycleObserver {
    private AppStates appStates;

    @Override
    public void onCreate() {
        //add our own custom unhandled exception saver
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));
        // Installed before super.onCreate so startup exceptions also reach it.
        super.onCreate();
        // Assigned before the observer is added below, so onStop never reads a null appStates.
        appStates = AppStates.getSharedInstance(this);
        // Process-wide lifecycle, so moving between activities does not stop the audio engine.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
    }

    //Watches the whole process going to the foreground and background
    class AppLifecycleObserver implements DefaultLifecycleObserver {

        @Override
        public void onStart(LifecycleOwner owner) {
        }

        @Override
        public void onStop(LifecycleOwner owner) {
            //Completely stop the audio engine when the app goes to the background
            appStates.deactivateAudioEngine();
        }
    }
}
