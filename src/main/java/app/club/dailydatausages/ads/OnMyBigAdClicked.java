/*
 * Callback contract: implementers react when a big ad reports a click.
 */
package app.club.dailydatausages.ads;

public interface OnMyBigAdClicked {

    /**
     * Takes no arguments, so no click details reach the implementer.
     */
    public void adClick();
}
