package epic.mychart.android.library.testresults;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionActions;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionAddenda;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionComments;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionDiscreteComponents;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionHtmlComponent;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionHtmlNarrativeImpression;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionImpression;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionIncompleteNote;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionInfoHeader;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionNarrative;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionNoData;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionResultNote;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionStatus;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionTranscriptions;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailComposeMessage;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the display of test result data
 */
public final class TestResultDisplayManager {

    /**
     * Returns the appropriate string with styled name and Unit Of Value for display in a component header view.
     */
    public static CharSequence getNameUnitsComponentHeaderString(Context context, TestComponent component) {
        CharSequence headerString;

        // The abnormal/normal style picked here is the same rule getComponentValueString uses, so
        // a component's name and value always share one style. The unit keeps the secondary
        // subhead style either way.
        int headerStyle;
        if (component.isAbnormal()) {
            headerStyle = R.style.WP_Text_Body_Abnormal;
        } else {
            headerStyle = R.style.WP_Text_Body;
        }

        // Get the string with ordering based on whether or not the screen is right-to-left or left-to-right
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            // Left-to-right: the name comes first, then the unit. Each piece carries its own style
            // into the concatenation.
            headerString = StringUtil.getStyledConcatenatedString(context, component.getName(), headerStyle, component.getUnit(), R.style.WP_Text_Subhead_Secondary);
        } else {
            // Right-to-left swaps only the order of the two pieces. Each piece still has the same
            // style as in the left-to-right branch.
            headerString = StringUtil.getStyledConcatenatedString(context, component.getUnit(), R.style.WP_Text_Subhead_Secondary, component.getName(), headerStyle);
        }
        return headerString;
    }

    /**
     * Returns the component value styled according to whether the component is abnormal,
     * or null if there is no value
     */
    public static CharSequence getComponentValueString(Context context, TestComponent component) {
        int headerStyle;
        if (component.isAbnormal()) {
            headerStyle = R.style.WP_Text_Body_Abnormal;
        } else {
            headerStyle = R.style.WP_Text_Body;
        }

        SpannableStringBuilder headerValueString = new SpannableStringBuilder();

        // A null, empty or whitespace-only value returns null rather than an empty builder, so
        // callers must handle null.
        if (StringUtils.isNullOrWhiteSpace(component.getValue())) {
            return null;
        } else {
            headerValueString.append(component.getValue());
            TextAppearanceSpan span = new TextAppearanceSpan(context, headerStyle);
            // The span covers the whole value, from 0 to its length. EXCLUSIVE_EXCLUSIVE means
            // text later inserted at either end does not take this style.
            headerValueString.setSpan(span, 0, headerValueString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return headerValueString;
    }

    /**
     * Creates and returns a list of all the detail sections
     */
    public static List<TestResultDetailSection> getDetailSections(TestResultDetail testResultDetail,
                                                                  ITestResultDetailSectionNavigation detailSectionActivity,
                                                                  ITestResultDetailComposeMessage composeMessage) {
        List<TestResultDetailSection> detailSectionsArray = new ArrayList<>();
        // A null detail yields an empty list, without even the info header, status or actions
        // sections.
        if (testResultDetail == null) {
            return detailSectionsArray;
        }

        // The info header is added first and left out of detailSectionCount, so by itself it never
        // counts as content.
        addSectionToArray(new TestResultDetailSectionInfoHeader(testResultDetail), detailSectionsArray);

        // Track how many items are in the detailSectionsArray without counting the info header section or no data section.
        int detailSectionCount = 0;

        // The order of these calls is the order the sections appear in the list. Each call adds 1
        // only when the section reports it should display.
        detailSectionCount += addSectionToArray(new TestResultDetailSectionIncompleteNote(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionComments(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionResultNote(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionAddenda(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionTranscriptions(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionHtmlNarrativeImpression(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionNarrative(testResultDetail, detailSectionActivity), detailSectionsArray);
        detailSectionCount += addSectionToArray(new TestResultDetailSectionImpression(testResultDetail, detailSectionActivity), detailSectionsArray);

        // Split the result test components based on whether or not they have an HTML value
        List<TestComponent> htmlValueComponents = new ArrayList<>();
        ArrayList<TestComponent> nonHtmlValueComponents = new ArrayList<>();
        List<TestComponent> allComponents = testResultDetail.getComponents().getObjectList();
        for (TestComponent component : allComponents) {
            // Only a non-blank HTML value gets its own section; a blank or whitespace-only HTML
            // value falls back to the discrete list. Each component lands in exactly one list, and
            // both lists keep the original order.
            if (!StringUtils.isNullOrWhiteSpace(component.getHtmlValue())) {
                htmlValueComponents.add(component);
            } else {
                nonHtmlValueComponents.add(component);
            }
        }

        // Add a component section for discrete components
        detailSectionCount += addSectionToArray(new TestResultDetailSectionDiscreteComponents(nonHtmlValueComponents, detailSectionActivity), detailSectionsArray);

        // Add a section for each html component
        for (TestComponent component : htmlValueComponents) {
            // HTML components come after the discrete components section, and each one is counted
            // on its own. For example, three displayed HTML components add 3 to the count.
            detailSectionCount += addSectionToArray(new TestResultDetailSectionHtmlComponent(component, detailSectionActivity), detailSectionsArray);
        }

        // The no data section comes after all of the other content data sections,
        // but before the status and actions sections
        addSectionToArray(new TestResultDetailSectionNoData(detailSectionCount), detailSectionsArray);

        // Always add the last 2 sections
        addSectionToArray(new TestResultDetailSectionStatus(testResultDetail), detailSectionsArray);
        // Status and actions are added after the no-data section has received its count. They are
        // never counted, so they cannot hide or show the no-data section.
        addSectionToArray(new TestResultDetailSectionActions(testResultDetail, composeMessage), detailSectionsArray);

        // The list holds only sections whose shouldDisplaySection was true when they were added
        // here.
        return detailSectionsArray;
    }

    /**
     * Adds the section to the array if the section should be displayed
     *
     * @param section  The section to add to the array
     * @param sections The array of sections
     * @return 1 if the section was added to the array or 0 if it wasn't added
     */
    private static int addSectionToArray(TestResultDetailSection section, List<TestResultDetailSection> sections) {
        // shouldDisplaySection is asked once, when the section is added, and never again for this
        // list. The return value feeds the caller's count: eight content sections of which three
        // display add 3.
        if (section.shouldDisplaySection()) {
            sections.add(section);
            return 1;
        }
        return 0;
    }

    /**
     * Generates content description for each portion of a component for use in detail views
     */
    public static String makeContentDescription(Context context, TestComponent component) {
        String contentDescription;
        // Four tests pick one of sixteen format strings: unit present, range present, abnormal,
        // and comments present. Arguments always go in the order name, value, unit, range,
        // comments, with absent ones left out. Each string resource must expect them in that
        // order.
        boolean abnormal = component.isAbnormal();
        String displayRange = component.getDisplayRange();

        // These checks use StringUtil.isNullOrEmpty, not the whitespace check used elsewhere in
        // this class. The value itself is never checked and is passed to every format as it is.
        if (!StringUtil.isNullOrEmpty(component.getUnit())) {
            if (!StringUtil.isNullOrEmpty(displayRange)) {
                if (abnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal_comments,
                                component.getName(), component.getValue(), component.getUnit(), displayRange, component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal,
                                component.getName(), component.getValue(), component.getUnit(), displayRange);
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_range_comments,
                                component.getName(), component.getValue(), component.getUnit(), displayRange, component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_range,
                                component.getName(), component.getValue(), component.getUnit(), displayRange);
                    }
                }
            } else {
                if (abnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal_comments,
                                component.getName(), component.getValue(), component.getUnit(), component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal,
                                component.getName(), component.getValue(), component.getUnit());
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit_comments,
                                component.getName(), component.getValue(), component.getUnit(), component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_unit,
                                component.getName(), component.getValue(), component.getUnit());
                    }
                }
            }
        } else {
            if (!StringUtil.isNullOrEmpty(displayRange)) {
                if (abnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal_comments,
                                component.getName(), component.getValue(), displayRange, component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal,
                                component.getName(), component.getValue(), displayRange);
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_range_comments,
                                component.getName(), component.getValue(), displayRange, component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_range,
                                component.getName(), component.getValue(), displayRange);
                    }
                }
            } else {
                if (abnormal) {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_abnormal_comments,
                                component.getName(), component.getValue(), component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_abnormal,
                                component.getName(), component.getValue());
                    }
                } else {
                    if (!StringUtil.isNullOrEmpty(component.getComponentComments())) {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value_comments,
                                component.getName(), component.getValue(), component.getComponentComments());
                    } else {
                        contentDescription = context.getString(R.string.wp_testdetail_acc_component_value,
                                component.getName(), component.getValue());
                    }
                }
            }
        }

        return contentDescription;
    }

    /**
     * Returns the formatted specimen collection information based on a test result detail.
     * The string may take the form of:
     * CollectionDate
     * CollectionSource
     * CollectionType
     *
     * @param context           The current context
     * @param testResultDetail  The test result detail to use to populate the list of specimens
     * @return  The collection information of all specimens joined by newlines, or null if the detail has no specimens
     */
    public static String getCollectionInformation(Context context, TestResultDetail testResultDetail) {
        ArrayList<String> collectionInformationComponent = new ArrayList<>();
        // A null detail or a null specimen list returns null. Specimens that all lack information
        // return an empty string from the join, not null.
        if(testResultDetail != null && testResultDetail.getSpecimens() != null) {
            // Make list of the information strings per specimen
            List<TestSpecimen> specimens = testResultDetail.getSpecimens().getObjectList();
            for (TestSpecimen testSpecimen : specimens) {
                String collectionInformation = getCollectionInformation(context, testSpecimen);
                // Specimens with no date, source or type are skipped so the joined text has no
                // blank lines. For example, three specimens where the middle one has nothing give
                // two lines separated by one newline.
                if(!StringUtil.isNullOrEmpty(collectionInformation)) {
                    collectionInformationComponent.add(collectionInformation);
                }
            }

            // Join the list into a single string
            return TextUtils.join("\n", collectionInformationComponent);
        }
        return null;
    }

    /**
     * Returns the formatted specimen collection information based on a specimen object.
     * The string may take the form of:
     * CollectionDate
     * CollectionSource
     * CollectionType
     *
     * @param context           The current context
     * @param specimen          The specimen to get the collection information from.
     * @return  The formatted collection information, or null if the specimen has no date, source or type
     */
    private static String getCollectionInformation(Context context, TestSpecimen specimen) {
        // A null instant becomes an empty string, so hasDate treats it the same as a date that
        // formats to blank.
        String formattedDate = (specimen.getCollectionInstant() != null) ? DateUtil.dateToString(context, specimen.getCollectionInstant()) : "";
        boolean hasDate = !StringUtils.isNullOrWhiteSpace(formattedDate);
        boolean hasSource = !StringUtils.isNullOrWhiteSpace(specimen.getSource());
        boolean hasType = !StringUtils.isNullOrWhiteSpace(specimen.getType());
        // The checks run from all three fields down to one, so the first match uses every field
        // that is present. Whitespace-only source or type counts as absent, and all three absent
        // returns null.
        if(hasDate && hasSource && hasType) {
            return context.getString(R.string.wp_test_results_collection_date_source_type, formattedDate, specimen.getSource(), specimen.getType());
        } else if (hasDate && hasSource) {
            return context.getString(R.string.wp_test_results_collection_date_source, formattedDate, specimen.getSource());
        } else if (hasDate && hasType) {
            return context.getString(R.string.wp_test_results_collection_date_type, formattedDate, specimen.getType());
        } else if (hasSource && hasType) {
            return context.getString(R.string.wp_test_results_collection_source_type, specimen.getSource(), specimen.getType());
        } else if (hasDate) {
            return context.getString(R.string.wp_test_results_collection_date, formattedDate);
        } else if (hasSource) {
            return context.getString(R.string.wp_test_results_collection_source, specimen.getSource());
        } else if (hasType) {
            return context.getString(R.string.wp_test_results_collection_type, specimen.getType());
        }
        return null;
    }
}
