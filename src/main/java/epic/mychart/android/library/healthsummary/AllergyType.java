package epic.mychart.android.library.healthsummary;

import android.support.annotation.DrawableRes;

import epic.mychart.android.library.R;

/**
 * The kind of an allergy, as the server sends it in the allergy's type element.
 */
public enum AllergyType
{
    UNKNOWN(0),
    DRUG(1),
    FOOD(2),
    ENVIRONMENTAL(3);

    private final int _value;

    AllergyType(int value)
    {
        _value = value;
    }

    /**
     * Returns the type for the value the server sends.
     *
     * @param value The value of the type.
     * @return The matching type, or {@link #UNKNOWN} if no type has that value.
     */
    public static AllergyType getType(int value)
    {
        for (AllergyType type : values())
        {
            if (type._value == value)
            {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return The value the server uses for this type.
     */
    public int getValue()
    {
        return _value;
    }

    /**
     * @return The icon shown beside an allergy of this type.
     */
    @DrawableRes
    public int iconResource()
    {
        return R.drawable.wp_allergies_icon;
    }
}
