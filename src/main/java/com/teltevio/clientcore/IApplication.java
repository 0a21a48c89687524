package com.teltevio.clientcore;

public interface IApplication
{
    void onStart(); // application just got started
    void onPause();
    void onStop();
    void onResume();
    boolean quitApplication(); // try to quit application, return false if it cannot be done right now
    void doCollectionClosingMaintenance();
}
