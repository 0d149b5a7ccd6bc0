/*
 * Lists the kinds of data request a DataEvent can report.
 */
package tiny.player.models.callbacks;

public enum DataRequestCode {
    GCM_REGISTER
}
