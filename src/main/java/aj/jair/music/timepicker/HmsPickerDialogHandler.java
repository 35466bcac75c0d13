package aj.jair.music.timepicker;

/*
 * Interface that should be implemented by the Activity/Fragment that hosts the picker dialog
 * in order to receive its events.
 */
public interface HmsPickerDialogHandler {

    void onDialogHmsSet(int reference, int hours, int minutes, int seconds);

    /**
     * Called by CurrentHmsDialogFragment when its stop button is pressed.
     */
    void cancel();

}
