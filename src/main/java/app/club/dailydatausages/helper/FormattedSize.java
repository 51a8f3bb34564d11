/*
 * Holds a formatted size's number and unit as two immutable strings.
 */
package app.club.dailydatausages.helper;

/**
 * A formatted byte count, split into its number and its unit.
 */
public class FormattedSize {
    private final String value;
    private final String unit;

    public FormattedSize(String value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
