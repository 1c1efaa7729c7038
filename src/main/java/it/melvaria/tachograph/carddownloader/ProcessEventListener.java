package it.melvaria.tachograph.carddownloader;

interface ProcessEventListener {
    void updated(int max, int progress);
    void finished(int status, String message);
    void cardStateChanged(boolean inserted);
    
    void log(byte level, String text);
    void log(byte level, String text, Throwable throwable);
}
