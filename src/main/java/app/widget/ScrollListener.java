package app.widget;

public interface ScrollListener {
    void onScrollProgress(int guideType, int progress, int scrollProgress, int progressWithOverscroll);

    void onScrollLimit(int guideType, int startVirtualLine, int endVirtualLine, boolean fillScrollTrack);
}
