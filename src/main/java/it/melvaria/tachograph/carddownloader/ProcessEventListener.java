/*
 * Callbacks a download process uses to report progress, completion, card insertion and log
 * messages.
 */
package it.melvaria.tachograph.carddownloader;

interface ProcessEventListener {
    void updated(int progress, int max);
    void finished(int status, String message);
    void cardStateChanged(boolean inserted);
    
    void log(byte level, String text);
    void log(byte level, String text, Throwable throwable);
}
