/*
 * Maps each alert category, whether received from the server or created by the app, to a numeric
 * code, a lowercase name and a factory that turns a raw DummyAlert into the matching concrete
 * Alert subclass. Callers first resolve a constant with fromInt or fromString, and then call
 * createAlert on it. Both lookups fall back to NONE when nothing matches. Each constant overrides
 * createAlert; some constructors also receive the Context, while others get only the DummyAlert.
 * The four constants with codes from -10 to -13 refuse createAlert by throwing, and NONE wraps
 * unmatched data in an UnknownAlert.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.BillingAutopayErrorsAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferExpiredAlert;
import epic.mychart.android.library.alerts.models.HealthRemindersAlert;
import epic.mychart.android.library.alerts.models.InpatientLabsAlert;
import epic.mychart.android.library.alerts.models.JoinResearchStudiesAlert;
import epic.mychart.android.library.alerts.models.NewBillingLettersAlert;
import epic.mychart.android.library.alerts.models.NewBillingStatementsAlert;
import epic.mychart.android.library.alerts.models.NewEstimatesAlert;
import epic.mychart.android.library.alerts.models.NewFinancialAssistanceLettersAlert;
import epic.mychart.android.library.alerts.models.NewInsuranceInvoicesAlert;
import epic.mychart.android.library.alerts.models.NewLettersAlert;
import epic.mychart.android.library.alerts.models.NewMessagesAlert;
import epic.mychart.android.library.alerts.models.NewReleasedDocumentAlert;
import epic.mychart.android.library.alerts.models.NoEmailOnFileAlert;
import epic.mychart.android.library.alerts.models.OutpatientLabsAlert;
import epic.mychart.android.library.alerts.models.PaperlessSignupAlert;
import epic.mychart.android.library.alerts.models.PasswordExpireAlert;
import epic.mychart.android.library.alerts.models.QuestionnaireRemindersAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDeliveredAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyForPickupAlert;
import epic.mychart.android.library.alerts.models.SchedulingTicketAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.ToDoChangeTaskAlert;
import epic.mychart.android.library.alerts.models.TodoTasksAlert;
import epic.mychart.android.library.alerts.models.UnknownAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.alerts.models.UpdateNotificationPreferencesAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * An enum type which represents all of the Alert types possibly returned by API calls. Includes app-only and "unknown" types.
 */
public enum AlertType {
    // Security alerts
    PASSWORD_EXPIRE(1, "passwordexpire") {
        // Passes the Context along, as do the upcoming appointment, telemedicine, recent
        // encounter, both outpatient lab codes, inpatient lab and new statement constants; every
        // other constructor here receives only the DummyAlert.
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new PasswordExpireAlert(context, alert);
        }
    },
    /**
     * The name matched by fromString is the second constructor argument, not the constant's
     * identifier, so a server type of "emptyemail" resolves to this constant.
     */
    NO_EMAIL_ON_FILE(2, "emptyemail") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NoEmailOnFileAlert(alert);
        }
    },
    NEW_RELEASED_DOCUMENT(3, "newreleaseddocuments") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewReleasedDocumentAlert(alert);
        }
    },
    // Scheduling Alerts
    UPCOMING_APPOINTMENT(20, "upcomingappointments") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new UpcomingAppointmentsAlert(context, alert);
        }
    },
    TELEMEDICINE(21, "telemedicine") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new TelemedicineAlert(context, alert);
        }
    },
    SCHEDULING_TICKET(23, "tickets") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new SchedulingTicketAlert(alert);
        }
    },
    FAST_PASS_OFFER(24, "autowaitlist") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new FastPassOfferAlert(alert);
        }
    },
    FAST_PASS_OFFER_EXPIRED(25, "app_autowaitlistexpired") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new FastPassOfferExpiredAlert(alert);
        }
    },
    /**
     * Code 26 builds a VisitSummaryAlert, so the concrete class name does not follow the constant
     * name here.
     */
    RECENT_ENCOUNTER(26, "recentencounter") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new VisitSummaryAlert(context, alert);
        }
    },

    // New Communication Alerts
    NEW_MESSAGE(40, "newmessages") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewMessagesAlert(alert);
        }
    },
    NEW_LETTER(41, "newletters") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewLettersAlert(alert);
        }
    },

    // New Lab Alerts
    NEW_LABS(60, "newlabs") {
        // Codes 60 and 61 both build an OutpatientLabsAlert, so a generic new-labs alert is
        // handled exactly like an outpatient one; only code 62 gets the inpatient class.
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new OutpatientLabsAlert(context, alert);
        }
    },
    NEW_OUTPATIENT_LAB(61, "newoplabs") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new OutpatientLabsAlert(context, alert);
        }
    },
    NEW_INPATIENT_LAB(62, "newiplabs") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new InpatientLabsAlert(context, alert);
        }
    },

    // New Rx Alerts
    RX_REFILL_READY(80, "prescriptionsready") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new RxRefillsReadyAlert(alert);
        }
    },
    RX_REFILL_READY_FOR_PICKUP(81, "app_prescriptionreadyforpickup") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new RxRefillsReadyForPickupAlert(alert);
        }
    },
    RX_REFILL_DELIVERED(82, "app_prescriptiondelivered") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new RxRefillsDeliveredAlert(alert);
        }
    },
    RX_REFILL_DUE(83, "prescriptionrenewal") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new RxRefillsDueAlert(alert);
        }
    },

    // Patient Reminders Alerts
    HEALTH_REMINDERS(100, "healthreminders") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new HealthRemindersAlert(alert);
        }
    },

    // Billing Alerts
    PAPERLESS_SIGNUP(120, "paperlesssignup") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new PaperlessSignupAlert(alert);
        }
    },
    BILLING_BALANCE_DUE(121, "balancedue") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new BillingBalanceDueAlert(alert);
        }
    },
    BILLING_AUTOPAY_ERROR(122, "autopaycreditcardproblem") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new BillingAutopayErrorsAlert(alert);
        }
    },
    NEW_BILLING_STATEMENT(123, "newstatements") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewBillingStatementsAlert(context, alert);
        }
    },
    NEW_BILLING_LETTER(124, "newbillingletters") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewBillingLettersAlert(alert);
        }
    },
    NEW_INSURANCE_INVOICE(125, "newinsuranceinvoice") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewInsuranceInvoicesAlert(alert);
        }
    },

    // Questionnaire Alerts
    QUESTIONNAIRE_REMINDER(140, "questionnaires") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new QuestionnaireRemindersAlert(alert);
        }
    },

    // Join Research Study Alerts
    JOIN_RESEARCH_STUDY(160, "research") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new JoinResearchStudiesAlert(alert);
        }
    },

    // Update Notification Preferences
    UPDATE_NOTIFICATION_PREFERENCES(180, "notificationreview") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new UpdateNotificationPreferencesAlert(alert);
        }
    },

    // Estimates
    NEW_ESTIMATES(190, "newestimate") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewEstimatesAlert(alert);
        }
    },

    // Financial Assistance Letters
    NEW_FINANCIAL_ASSISTANCE_LETTER(200, "newfaletters") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new NewFinancialAssistanceLettersAlert(alert);
        }
    },

    // To-Do Tasks
    TODO_TASKS(2000, "todotasks") {
        // Codes jump from 200 to 2000 here. Because fromInt compares each constant in turn rather
        // than indexing by code, gaps between codes need no special handling.
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new TodoTasksAlert(alert);
        }
    },
    TODO_CHANGE_TASKS(2001, "todochangetasks") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new ToDoChangeTaskAlert(alert);
        }
    },

    // App-only
    PUSH_NOTIFICATION_REGISTRATION(-10, "push_notification_registration") {
        // Calling createAlert on this constant, or on the three app-only constants after it,
        // throws UnsupportedOperationException. fromInt(-10) or
        // fromString("push_notification_registration") still return this constant, so code that
        // builds alerts generically from looked-up types must exclude these four before calling
        // createAlert.
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makePushNotificationRegistrationAlert");
        }
    },
    PROXY_ACCESS_EXPIRATION(-11, "proxy_access_expiration") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeAccessExpirationAlert");
        }
    },
    WEB_ONLY(-12, "web_only") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeJumpToWebAlert");
        }
    },
    NEW_FEATURE(-13, "newfeature") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeNewFeatureAlert");
        }
    },

    /**
     * Fallback returned by fromInt and fromString for any unmatched input. A blank name yields
     * NONE either through fromString's early check or, after trimming, by equalling this empty
     * string.
     */
    NONE(-1, "") {
        @Override
        public Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert) {
            return new UnknownAlert(alert);
        }
    };

    /**
     * Numeric code compared by fromInt. All 37 codes are distinct, so the first match in the scan
     * is the only possible match.
     */
    private final int _typeInt;
    /**
     * Lowercase name compared by fromString. It must stay lowercase, because the input is
     * lowercased before a case-sensitive equals; an uppercase letter here would make the constant
     * unreachable by name.
     */
    private final String _typeString;

    AlertType(int typeInt, String typeString) {
        this._typeInt = typeInt;
        this._typeString = typeString;
    }

    public int getTypeInt() {
        return _typeInt;
    }

    @NonNull
    public String getTypeString() {
        return _typeString;
    }

    /**
     * Returns NONE if there is no corresponding value of AlertType in the enum.
     */
    public static AlertType fromInt(int alertTypeInt) {
        // Linear scan over values() in declaration order across the 37 constants. values() returns
        // a fresh array copy on each call.
        for (AlertType alertType : AlertType.values()) {
            if (alertType.getTypeInt() == alertTypeInt) {
                return alertType;
            }
        }
        // Any unrecognised code, such as one the server adds later, maps to NONE instead of
        // failing. fromInt(-1) also returns NONE, but through the loop itself.
        return NONE;
    }

    /**
     * Returns NONE if the typeName does not map to an alert type, or is a null/white space string.
     */
    public static AlertType fromString(String typeName) {
        // Null, empty and white-space-only names return early, so the trim and lowercase steps
        // below never see null.
        if (StringUtils.isNullOrWhiteSpace(typeName)) {
            return NONE;
        }

        // Trimming and lowercasing make matching tolerant of surrounding spaces and letter case.
        // For example, " NewMessages " becomes "newmessages" and resolves to NEW_MESSAGE.
        String typeToCheck = StringUtil.usLowerCase(typeName.trim());
        for (AlertType alertType : AlertType.values()) {
            if (alertType.getTypeString().equals(typeToCheck)) {
                return alertType;
            }
        }

        return NONE;
    }

    /**
     * Declared nullable, although every override shown either returns a newly built Alert or
     * throws. Callers should still handle null, since the contract permits it.
     */
    @Nullable
    public abstract Alert createAlert(@NonNull Context context, @NonNull DummyAlert alert);
}
