/*
 * Turns each Medication into one row of the medication list, taking every text from
 * MedicationDisplayManager. getHolder looks up the row's four views once into a ViewHolder, and
 * setViewFromHolder fills them for a given medication. The refill line prefers the refill status
 * from setMedicationRefillStatusText, falls back to the count of refills remaining, and is hidden
 * when neither gives text. The two flags set in the constructor apply to every row.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;

import java.util.List;

/**
 * Rows of the medication list: name, description and, when refills are allowed, the refill texts.
 * Medications from another organization are marked with the external data icon.
 */
public class MedicationListAdapter extends ListItemAdapter<Medication>
{
    private final boolean _allowRefill;
    private final boolean _isAdmittedForMedRefill;

    /**
     * @param context                The context.
     * @param medications            The medications. The adapter shows this list itself.
     * @param allowRefill            True if refills may be requested, which shows the refill texts.
     * @param isAdmittedForMedRefill True if the organization reports the patient as admitted.
     */
    public MedicationListAdapter(Context context, List<Medication> medications, boolean allowRefill, boolean isAdmittedForMedRefill)
    {
        // The row layout must contain the four view IDs that getHolder looks up.
        super(context, R.layout.wp_med_medication_row, medications);
        _allowRefill = allowRefill;
        _isAdmittedForMedRefill = isAdmittedForMedRefill;
    }

    @Override
    protected Object getHolder(View view)
    {
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.wp_med_row_name);
        holder.description = (TextView) view.findViewById(R.id.wp_med_row_description);
        holder.refill = (TextView) view.findViewById(R.id.wp_med_row_refill);
        holder.externalIcon = (ImageView) view.findViewById(R.id.wp_med_row_external_icon);
        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, Medication item, Object holderObject, Context context)
    {
        ViewHolder holder = (ViewHolder) holderObject;
        holder.name.setText(MedicationDisplayManager.getDisplayName(item, context));

        String description = MedicationDisplayManager.getMedicationDescription(item, context);
        if (StringUtils.isNullOrWhiteSpace(description))
        {
            holder.description.setVisibility(View.GONE);
        }
        else
        {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        }

        boolean showRefill = false;
        if (_allowRefill)
        {
            // Passing true means that, without a latest refill status, the line says why no refill
            // can be requested (admitted, or not refillable). The call sets the text and color
            // itself when it returns true.
            showRefill = MedicationDisplayManager.setMedicationRefillStatusText(holder.refill, item, true, context, _isAdmittedForMedRefill);
            if (!showRefill)
            {
                // The count text is "" when getRefillsRemaining is negative. For example, -1
                // leaves the line hidden, while 3 gives "3 " followed by the multiple-refills
                // string.
                String refillText = MedicationDisplayManager.getMedicationRefillText(item, context);
                if (!StringUtils.isNullOrWhiteSpace(refillText))
                {
                    holder.refill.setText(refillText);
                    // The description's colors replace any refill or notification color an earlier
                    // status left on this view.
                    holder.refill.setTextColor(holder.description.getTextColors());
                    showRefill = true;
                }
            }
        }
        // Visibility is set on both branches, so the line is hidden again when this medication has
        // nothing to show.
        holder.refill.setVisibility(showRefill ? View.VISIBLE : View.GONE);

        // Only a non-null organization whose isExternal is TRUE counts; Boolean.TRUE.equals reads
        // null as false.
        boolean external = item.getOrganization() != null && Boolean.TRUE.equals(item.getOrganization().isExternal());
        holder.externalIcon.setVisibility(external ? View.VISIBLE : View.GONE);
    }

    private static class ViewHolder
    {
        TextView name;
        TextView description;
        TextView refill;
        ImageView externalIcon;
    }
}
