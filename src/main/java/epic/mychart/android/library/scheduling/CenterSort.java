package epic.mychart.android.library.scheduling;

import android.annotation.SuppressLint;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.text.Collator;
import java.util.Comparator;

/**
 * A comparator that sorts by center name, placing the "#" category last.
 * The name comparison uses the language locale's collator and ignores case differences
 * but not accent differences.
 */
public class CenterSort implements Comparator<Category>
{
    @SuppressLint("DefaultLocale")
    @Override
    public int compare(Category first, Category second)
    {
        // Equal categories return 0 before any ID check.
        if (first.equals(second))
        {
            return 0;
        }
        // Two "#" categories fall through to the name comparison.
        if (first.getID().equals("#") && !second.getID().equals("#"))
        {
            return 1;
        }
        if (second.getID().equals("#") && !first.getID().equals("#"))
        {
            return -1;
        }

        // At secondary strength, "clinic" and "Clinic" compare equal but "cafe" and "café" do not.
        // Canonical decomposition makes precomposed and combining accent forms compare alike.
        Collator collator = Collator.getInstance(LocaleUtil.getLanguageLocale());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(first.getName(), second.getName());
    }
}
