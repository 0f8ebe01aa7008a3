/*
 * Shows the details of one medication that arrives as a Parcelable in the launching Intent. The
 * screen covers its name, description, prescription number, refill status and refill button,
 * pharmacy phone and directions, instructions, prescriber footer and warning cards.
 * onCreateInitialize reads the Intent extras and session flags into fields. setupBasicLayout binds
 * the view fields and calls showMed, which hands off to helpers that each fill or hide one section
 * of the layout. Those helpers read the fields set in onCreateInitialize and the views bound in
 * setupBasicLayout, so both must already have run. Nothing is fetched or saved: doLoad and the
 * instance-state hooks are empty, and each creation rebuilds the screen from the Intent.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Date;

/**
 * An Activity that handles displaying the details of a single Medication.
 *
 */
public class MedicationBodyActivity extends TitledMyChartActivity
{
    /**
     * The medication being shown, read from the MEDICATION extra; the refill button, provider
     * image and footer checks read this field rather than the parameter passed to showMed.
     */
    private Medication _medication;

    /**
     * Intent extra key under which the caller must put the Parcelable Medication.
     */
    public static final String MEDICATION = "Medication";
    public static final String ORGANIZATION = "Organization";
    /**
     * Intent extra key for a boolean. When true, the refill button is shown disabled and the
     * status text is told the patient is admitted.
     */
    public static final String IS_ADMITTED = ".medications.MedicationBodyActivity#isAdmittedForMedRefill";

    private static final String ARG_MEDICATION_ID = ".medications.MedicationBodyActivity#medicationId";

    private LinearLayout _warningContainer;
    private TextView _refillTextView;
    private TextView _prescribedDateText;
    private ProviderImageView _providerImageView;
    private View _pharmacyView;
    private ImageView _externalDataIcon;
    private TextView _medicationReceivedFrom;

    /**
     * False when the session disallows refills, when the MEDSREFILL feature is off, or when H2G is
     * enabled and the medication comes from an external organization.
     */
    private boolean _allowRxRefill;
    /**
     * Pixel size for the icons drawn above button labels, read once at creation.
     */
    private int _iconSize;
    private boolean _isAdmittedForMedRefill;
    /**
     * Gates the external-organization refill block at creation and picks the community wording of
     * the possible-duplicate warning.
     */
    private boolean _h2gEnabled;

    @Override
    public void onCreateInitialize(Bundle savedInstanceState)
    {
        super.onCreateInitialize(savedInstanceState);

        // getExtras() is used directly, so the launching Intent must carry extras; showMed then
        // dereferences the medication, so the MEDICATION extra is required.
        _medication = (Medication)getIntent().getExtras().getParcelable(MEDICATION);
        // Refills need both the session-wide permission and the MEDSREFILL feature flag.
        _allowRxRefill = Session.allowRxRefill() && Session.isFeatureEnabled("MEDSREFILL");
        _isAdmittedForMedRefill = getIntent().getExtras().getBoolean(IS_ADMITTED, false);
        _h2gEnabled = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);

        // With H2G off, an external medication keeps the session value here, but setupRefillLayout
        // repeats the external test before showing the button.
        if(_h2gEnabled && _medication != null && _medication.getOrganization() != null && _medication.getOrganization().isExternal())
        {
            _allowRxRefill = false;
        }

        // One audit entry per creation, recording that medication details were read.
        GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.Medication, AuditLogItem.CommandActionType.Get, "medication details"));

        // getDimension returns a float in pixels and the cast truncates it, so 24.75 becomes 24.
        _iconSize = (int)getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_med_medication_body;
    }

    /**
     * Nothing to fetch, since the medication arrives whole in the Intent.
     */
    @Override
    public void doLoad()
    {
    }

    @Override
    protected void setupBasicLayout()
    {
        // The title is the medication list feature's name; the medication's own name goes in the
        // product-name header.
        setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));

        View container = findViewById(R.id.wp_medicationbody_container);
        container.setBackgroundColor(Session.getBackgroundColor());

        _warningContainer = (LinearLayout) findViewById(R.id.wp_medicationbody_warningsholder);

        _prescribedDateText = (TextView)findViewById(R.id.wp_medicationbody_prescribeddate);
        _providerImageView = (ProviderImageView) findViewById(R.id.wp_medicationbody_prescriberimage);

        _refillTextView = (TextView)findViewById(R.id.wp_medicationbody_refills);

        _pharmacyView = findViewById(R.id.wp_medicationbody_pharmacylayout);

        _externalDataIcon = findViewById(R.id.wp_external_data_icon);
        _medicationReceivedFrom = findViewById(R.id.wp_medication_received_from);

        // Must come after every view field above is bound, because the helpers it calls write to
        // those fields.
        showMed(_medication);
    }

    @Override
    protected boolean isDataReady()
    {
        return false;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    private void showMed(Medication medication)
    {
        //Show product name
        TextView productName = (TextView)findViewById(R.id.wp_medicationbody_productname);
        // The display name comes from MedicationDisplayManager and is colored with the session
        // header text color.
        productName.setText(MedicationDisplayManager.getDisplayName(medication, this));
        productName.setTextColor(Session.getPrimaryHeaderTextColor());

        //Show common name
        String foundDescription = MedicationDisplayManager.getMedicationDescription(medication, this);

        TextView commonName = (TextView)findViewById(R.id.wp_medicationbody_commonname);
        // A null or whitespace-only description removes the view from layout instead of leaving a
        // blank line.
        if(!StringUtils.isNullOrWhiteSpace(foundDescription))
        {
            commonName.setText(foundDescription);
        }
        else
        {
            commonName.setVisibility(View.GONE);
        }

        //Show prescription number
        TextView rxNumber = (TextView)findViewById(R.id.wp_medicationbody_prescriptionnumber);
        // The label is formatted with the prescription number before showIfPresent decides whether
        // the view shows.
        GenericUtil.showIfPresent(rxNumber, medication.getPrescriptionNumber(), getString(R.string.wp_medicationbody_rxlabel, medication.getPrescriptionNumber()));
        setupExternalDataIcon(_medication.getOrganization());
        // The order matters: handleRemainingLayouts can hide the pharmacy section again for
        // pending updates or future start dates, so it must run after handlePharmacyInfo.
        setupRefillLayout(medication);
        handlePharmacyInfo(medication);
        handleRemainingLayouts(medication);
    }

    private void setupExternalDataIcon(OrganizationInfo organization){
        // With no organization, both views keep the visibility set in the layout resource.
        if(organization == null){
            return;
        }

        // External data shows the source organization's name beside the external-data icon; any
        // other organization hides both.
        if (organization.isExternal()) {
            _medicationReceivedFrom.setText(organization.getOrganizationName());
            _medicationReceivedFrom.setVisibility(View.VISIBLE);
            _externalDataIcon.setVisibility(View.VISIBLE);
        }
        else {
            _medicationReceivedFrom.setVisibility(View.GONE);
            _externalDataIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Setup the approved by footer text
     */
    private void setupApprovedByFooter(Date orderingDate){
        // With an ordering date, the footer names the date in long format and the provider.
        // Without one, it names only the provider.
        if(orderingDate != null)
        {
            _prescribedDateText.setText(getString(R.string.wp_medicationbody_approved_on_date, DateUtil.dateToString(this, orderingDate, DateUtil.DateFormatType.LONG), _medication.getProvider()));
        }
        else
        {
            _prescribedDateText.setText(getString(R.string.wp_medicationbody_approved_by, _medication.getProvider()));
        }
        // Both footer forms also set up the prescriber image, as the patient-reported path in
        // handleRemainingLayouts does on its own.
        handleProviderInfo(_providerImageView);
    }

    /**
     * Handles the click of the Refill button
     */
    public void onRefillButtonClick(View v)
    {
        // Takes the clicked View so it fits a click-handler signature; the view is only passed to
        // viewPop.
        UiUtil.viewPop(v);

        handleRefill();
    }

    private void setupRefillLayout(Medication medication)
    {
        View refillContainer = findViewById(R.id.wp_medicationbody_refilltextcontainer);
        TextView refillsSubtext = (TextView)findViewById(R.id.wp_medicationbody_refills_subtext);

        //Show refill text
        String refills = MedicationDisplayManager.getMedicationRefillText(medication, this);

        //If there are no refills, or if we can't display them, use the status
        boolean mustHaveRefillText = !StringUtils.isNullOrWhiteSpace(refills);
        // Writes any status into _refillTextView and returns whether it did. Its third argument is
        // true only when there is no refill text and refills are allowed. For example, refill text
        // "2 refills" makes mustHaveRefillText true and passes false.
        boolean mustHaveStatusText = MedicationDisplayManager.setMedicationRefillStatusText(_refillTextView, medication, !mustHaveRefillText && _allowRxRefill, this, _isAdmittedForMedRefill);
        // When both texts exist, the refill text moves to the subtext line under the status; when
        // only refill text exists, it takes the main line.
        if (mustHaveRefillText) {
            if(mustHaveStatusText) {
                refillsSubtext.setVisibility(View.VISIBLE);
                refillsSubtext.setText(refills);
            }else{
                _refillTextView.setText(refills);
                // The normal refill color is used when refills remain and the medication is either
                // unexpired or has no expiration date. Zero refills left, or expired with a date
                // set, uses the notification color.
                if (!MedicationDisplayManager.hasNoRefillRemaining(medication) && (!medication.isExpired() || medication.getExpirationDate() == null))
                {
                    _refillTextView.setTextColor(AndroidApi.getColor(this, R.color.wp_refilltextcolor));
                }
                else
                {
                    _refillTextView.setTextColor(AndroidApi.getColor(this, R.color.wp_notification));
                }
            }
            // Refill text counts as content, so from here on the flag means the section has
            // something to show.
            mustHaveStatusText = true;
        }

        //If neither the refills text or the status is going to show, hide this container
        if (mustHaveStatusText)
        {
            View refillsFrame = findViewById(R.id.wp_medicationbody_refillsframe);
            TextView refillsFrameText = (TextView)findViewById(R.id.wp_medicationbody_refillbutton_text);
            refillsFrameText.setTextColor(Session.getTintColor());

            //Only show the refill button for refillable, non-external medications
            if (_allowRxRefill && (_medication.getOrganization() == null || !_medication.getOrganization().isExternal())) {
                //If can't refill, disable appropriately.
                PatientAccess access = Session.getCurrentPatient();
                // Disabled when the current patient is admitted, when the Intent flagged
                // admission, or when the medication cannot be refilled. A null current patient
                // counts as not admitted.
                if ((access != null && access.isAdmitted()) || _isAdmittedForMedRefill || !medication.canRefill())
                {
                    refillsFrameText.setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillButtonTextDisabled));
                    // In the disabled state, the icon is tinted with the disabled text color, and
                    // both frame and label are disabled so the label greys out too.
                    UiUtil.setTextDrawableTop(this, refillsFrameText, R.drawable.wp_icon_refresh_alt, _iconSize, AndroidApi.getColor(this, R.color.wp_text_disabled));
                    refillsFrame.setEnabled(false);
                    refillsFrameText.setEnabled(false);
                }
                else
                {
                    refillsFrameText.setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillButtonTextEnabled));
                    UiUtil.setTextDrawableTop(this, refillsFrameText, R.drawable.wp_icon_refresh_alt, _iconSize, Session.getTintColor());
                    refillsFrame.setEnabled(true);
                    refillsFrameText.setEnabled(true);
                }
            }
            else {
                refillsFrame.setVisibility(View.GONE);
            }
        }
        else //If suppressing this one and the others are still hidden, hide this whole section.
        {
            // With neither refill text nor status, the whole refill section goes, button included.
            refillContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the refill list with this medication selected.
     */
    private void handleRefill()
    {
        Intent refillIntent = new Intent(this, MedRefillListActivity.class);
        // Passes on the same Parcelable read from the MEDICATION extra.
        refillIntent.putExtra("SelectMedication", _medication);

        startActivity(refillIntent);
    }

    /**
     * Sets up the provider image.
     *
     * @param imageView The ProviderImageView.
     */
    private void handleProviderInfo(ProviderImageView imageView)
    {
        //Setup provider info
        if (imageView.canLoadProviderImage(_medication))
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setProviderImage(_medication, _medication.getProvider());
        }
        else
        {
            imageView.setVisibility(View.GONE);
        }
    }

    private void handlePharmacyInfo(final Medication med)
    {
        //Setup pharmacy info
        Pharmacy pharm = med.getPharmacy();

        // With no pharmacy object, the whole pharmacy section is hidden.
        if (pharm != null)
        {
            TextView pharmacyName = (TextView)findViewById(R.id.wp_medicationbody_pharmacyname);
            GenericUtil.showIfPresent(pharmacyName, pharm.getName());
            TextView pharmacyPhone = (TextView)findViewById(R.id.wp_medicationbody_pharmacyphone);
            View pharmacyCallButton = findViewById(R.id.wp_medicationbody_pharmacycallbutton);
            TextView pharmacyCallText = (TextView) pharmacyCallButton.findViewById(R.id.wp_medicationbody_pharmacycalltext);

            final String pharmacyPhoneNumber = pharm.getPhone();
            // The phone text and the call button both dial the same number. Without a number, both
            // are hidden and the call icon is never tinted.
            if (!StringUtils.isNullOrWhiteSpace(pharmacyPhoneNumber))
            {
                UiUtil.setTextDrawableTop(this, pharmacyCallText, R.drawable.wp_icon_call, _iconSize, Session.getTintColor());
                pharmacyPhone.setText(pharmacyPhoneNumber);
                pharmacyPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UiUtil.viewPop(v);
                        // The listener uses the captured final local, so the number dialed is the
                        // one read when the screen was built.
                        GenericUtil.makeCall(MedicationBodyActivity.this, pharmacyPhoneNumber);
                    }
                });
                pharmacyCallButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        UiUtil.viewPop(v);
                        GenericUtil.makeCall(MedicationBodyActivity.this, pharmacyPhoneNumber);
                    }
                });
            }
            else
            {
                pharmacyPhone.setVisibility(View.GONE);
                pharmacyCallButton.setVisibility(View.GONE);
            }

            TextView pharmacyDirection = (TextView)findViewById(R.id.wp_medicationBody_pharmacydirection);
            View pharmacyDirectionButton = findViewById(R.id.wp_medicationbody_pharmacydirectionbutton);
            TextView pharmacyDirectionText = (TextView) pharmacyDirectionButton.findViewById(R.id.wp_medicationbody_pharmacydirectiontext);

            final String pharmacyAddress = pharm.getAddress();
            // The displayed address goes through fixNewLines. Clicks call pharm.getAddress() again
            // at click time, passing the unformatted address and the "for pharmacy" label.
            if (!StringUtils.isNullOrWhiteSpace(pharmacyAddress))
            {
                UiUtil.setTextDrawableTop(this, pharmacyDirectionText, R.drawable.wp_icon_directions, _iconSize, Session.getTintColor());
                pharmacyDirection.setText(StringUtil.fixNewLines(pharmacyAddress));
                pharmacyDirection.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UiUtil.viewPop(v);
                        GenericUtil.getDirectionsToAddress(MedicationBodyActivity.this, pharm.getAddress(), "for pharmacy", v);
                    }
                });
                pharmacyDirectionButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UiUtil.viewPop(v);
                        GenericUtil.getDirectionsToAddress(MedicationBodyActivity.this, pharm.getAddress(), "for pharmacy", v);
                    }
                });
            }
            else
            {
                pharmacyDirection.setVisibility(View.GONE);
                pharmacyDirectionButton.setVisibility(View.GONE);
            }

            // The section is hidden only when the name is blank and both rows were hidden above;
            // this check reads those visibilities, so it must stay after them.
            if (StringUtils.isNullOrWhiteSpace(pharm.getName()) && pharmacyDirection.getVisibility() == View.GONE && pharmacyPhone.getVisibility() == View.GONE)
            {
                _pharmacyView.setVisibility(View.GONE);
            }
        }
        else
        {
            _pharmacyView.setVisibility(View.GONE);
        }
    }


    private void handleRemainingLayouts(Medication med)
    {
        LayoutInflater inflater = getLayoutInflater();
        View instructionsLayout = findViewById(R.id.wp_medicationbody_instructionscard);
        View priorAuthHelp = findViewById(R.id.wp_medicationbody_priorauthhelp);

        // A pending update hides the pharmacy, instructions and prescriber cards and adds a
        // warning whose help text opens a dialog. No footer is written in this branch.
        if (med.hasPendingUpdate())
        {
            _pharmacyView.setVisibility(View.GONE);
            instructionsLayout.setVisibility(View.GONE);
            findViewById(R.id.wp_medicationbody_prescribercard).setVisibility(View.GONE);
            View warning = getWarningCard(inflater, getString(R.string.wp_medicationbody_pendUpdateWarning), getString(R.string.wp_medicationbody_pendUpdateHelp));
            _warningContainer.addView(warning);
        }
        else
        {
            // A start date later than now hides the pharmacy and adds a warning with the
            // long-formatted start date and no help dialog. Instructions and footer still appear.
            if (med.getStartDate() != null && med.getStartDate().after(new Date()))
            {
                _pharmacyView.setVisibility(View.GONE);
                View warning = getWarningCard(inflater, getString(R.string.wp_medicationbody_futureStartDateWarning, DateUtil.dateToString(this, med.getStartDate(), DateUtil.DateFormatType.LONG)), null);
                _warningContainer.addView(warning);
            }

            TextView instructions = (TextView)findViewById(R.id.wp_medicationbody_instructions);
            // The instructions card and text are shown only when instructions are present.
            GenericUtil.showIfPresent(instructionsLayout, instructions, MedicationDisplayManager.getMedInstructions(med, this));
            // The prior-authorization help is only ever made visible here; otherwise it keeps its
            // layout visibility.
            if(med.isWaitingForInsuranceAuthorization()) {
                priorAuthHelp.setVisibility(View.VISIBLE);
            }
            Date orderingDate = med.getOrderingDate() != null ? med.getOrderingDate() : null;

            // Patient-reported medications get a "documented by" footer. Any other reported value,
            // or none, gets the approved-by footer.
            if(med.getPatientReported() != null)
            {
                switch (med.getPatientReported())
                {
                    case kWPMedReportedPatient:
                        _prescribedDateText.setText(getString(R.string.wp_medicationbody_documented_by, med.getProvider()));
                        handleProviderInfo(_providerImageView);
                        break;
                    default:
                        setupApprovedByFooter(orderingDate);
                        break;
                }
            }else {
                setupApprovedByFooter(orderingDate);
            }
        }

        // Checked after both branches, so this warning can stack below a pending-update or
        // future-start warning; cards appear in the order they are added.
        if (med.isPossibleDuplicate())
        {
            View warning = getWarningCard(inflater, getString(_h2gEnabled ? R.string.wp_medicationbody_community_possibleduplicate_warning : R.string.wp_medicationbody_possibleduplicate_warning), getString(R.string.wp_medicationbody_possibleduplicate_explanation));
            _warningContainer.addView(warning);
        }
    }

    /**
     * Inflates and sets up a warning card with a given title and optional help alert text
     *
     * @param alertTitle text shown on the warning card
     * @param helpAlertMessage optional - null unless a help alert should be associated with this card
     */
    private View getWarningCard(LayoutInflater inflater, String alertTitle, final String helpAlertMessage)
    {
        // Inflated with the container as parent for layout params but not attached; the caller
        // adds the card itself.
        CardView warningCard = (CardView)inflater.inflate(R.layout.wp_med_body_warnings, _warningContainer, false);
        TextView warningText = (TextView) warningCard.findViewById(R.id.wp_medicationbody_warningtext);

        // With help text, a help icon follows the title and tapping the card opens an OK dialog
        // with the message. Otherwise the card shows only the title and takes no clicks.
        if(!StringUtils.isNullOrWhiteSpace(helpAlertMessage))
        {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            Drawable drawable = AndroidApi.getDrawable(this, R.drawable.wp_icon_help);
            // ImageSpan draws the drawable at its bounds, so they are set to a square of this
            // dimension.
            int size = getResources().getDimensionPixelSize(R.dimen.wp_general_row_icon_small_size);
            drawable.setBounds(0, 0, size, size);
            // The icon is tinted with the tertiary text color before it is wrapped in the span.
            UiUtil.colorifyDrawable(drawable, AndroidApi.getColor(this, R.color.wp_text_tertiary));
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

            sb.append(alertTitle);
            // The span covers only the last appended space. For title "Abc" (length 3) the text
            // becomes length 5 and the icon replaces [4,5), leaving one space between title and
            // icon.
            sb.append("  ");
            sb.setSpan(span, sb.length() - 1, sb.length(), 0);

            warningText.setText(sb);
            warningCard.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    DialogUtil.showOkDialog(MedicationBodyActivity.this, helpAlertMessage);
                }
            });
        }
        else
        {
            warningText.setText(alertTitle);
        }
        return warningCard;
    }

    public static Intent makeIntent(Context context, String medicationId, int number)
    {
        return null;
    }

    @Override
    protected void displayData() {
    }

    /**
     * Nothing to restore, since onCreateInitialize reads the Intent again on every creation.
     */
    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        // The init data is set in onCreateInitialize()
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigInstance) {
        // The init data is set in onCreateInitialize()
        return false;
    }

    /**
     * Saves nothing; the Intent still holds the medication when the activity is recreated.
     */
    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // Null keeps nothing across a configuration change.
        return null;
    }
}
