/*
 * Binds a signup form's views, formats input as the user types, checks each field when it loses
 * focus, tints bad fields red, and builds JSON request bodies from the entered data. The
 * constructor binds the views, tints them, adds the text watchers, and registers this object as
 * focus listener for every field in the two field arrays. Losing focus sends a view to
 * validateField or validateCardField, picked by which array holds it; validatePersonalInfo and
 * validateCardInfo run the same checks over a whole array. The calendar is shared: the date picker
 * writes it and toJsonWithAddresses reads it.
 */
package com.calvalio.CTPM.model.pbsc;

import static com.calvalio.CTPM.util.NumberFormatUtils.isEmpty;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.model.eightd.EightDAddress;
import com.calvalio.CTPM.ui.FixedCursorEditText;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lombok generates a getter for every field, including the bound views and the calendar, and
 * equals, hashCode and toString over all instance fields.
 */
@Getter
@ToString
@EqualsAndHashCode
public class PBSCSignup implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener {
    /**
     * ButterKnife fills these views during the constructor; later code null-checks zip, birthday
     * and gender before using them.
     */
    @BindView(R.id.signup_first_name)
    protected EditText firstName;
    @BindView(R.id.signup_last_name)
    protected EditText lastName;
    @BindView(R.id.signup_password)
    protected EditText password;
    @BindView(R.id.signup_phone)
    protected EditText phone;
    @BindView(R.id.signup_zip)
    protected EditText zip;
    @BindView(R.id.signup_email)
    protected EditText email;
    @BindView(R.id.signup_username)
    protected EditText username;
    @BindView(R.id.signup_name)
    protected EditText cardName;
    @BindView(R.id.signup_card_number)
    protected EditText cardNumber;
    @BindView(R.id.signup_expires)
    protected FixedCursorEditText expires;
    @BindView(R.id.signup_cvv)
    protected EditText cvv;
    /**
     * Tapping or focusing this field opens a date picker instead of taking typed text; onDateSet
     * writes the chosen date here.
     */
    @BindView(R.id.birthday)
    protected EditText birthday;
    @BindView(R.id.gender)
    protected Spinner gender;

    /**
     * Tint used for fields in their normal pressed or focused state; applyTint and setValidState
     * both read it.
     */
    private int color;
    /**
     * Sent as "nbBikes" by toFullJson and returned by getPassCount; starts at 1.
     */
    @Setter
    private int nbBikes = 1;
    /**
     * toFullJson reads its id and agreementId directly, so it must be set first; validateField
     * picks the password rule from its runtime type.
     */
    @Setter
    private Plan plan;
    /**
     * Order matters: validatePersonalInfo focuses the first failing entry in this order. zip and
     * birthday may be null entries.
     */
    private TextView[] userInfoTextViews;
    /**
     * Unlike the user-info array, the constructor's listener loop does not skip null entries here.
     */
    private TextView[] creditCardTextViews;
    /**
     * Starts at the current date, so the picker opens on today and toJsonWithAddresses sends
     * today's date if no birthday was picked.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * color is the accent tint for valid fields and is stored before applyTint, which reads the
     * field.
     */
    public PBSCSignup(View view, int color) {
        ButterKnife.bind(this, view);

        if (gender != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), R.layout.spinner_item);
            adapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
            adapter.add(view.getContext().getString(R.string.female));
            adapter.add(view.getContext().getString(R.string.male));
            adapter.add(view.getContext().getString(R.string.other));

            gender.setAdapter(adapter);
            // Position 2 is the third item added, "other", which toJsonWithAddresses maps to "o".
            gender.setSelection(2);
        }

        // Matches card numbers already in groups of four, so the watcher leaves them alone;
        // "42424" fails every branch, since the first allows at most four digits, and is regrouped
        // to "4242 4".
        final Pattern pattern = Pattern.compile("([0-9]{0,4})|([0-9]{4} )+|([0-9]{4} [0-9]{0,4})+");

        this.color = color;
        applyTint(view.getContext());

        // When the activity's debugPbsc flag is set, fills the form with sample values; the random
        // suffix from 1 to 999 makes the username, password and email differ between runs.
        if (TransitActivity.debugPbsc) {
            firstName.setText("John");
            lastName.setText("Doe");
            String name = "test" + (new Random().nextInt(999) + 1);
            username.setText(name);
            password.setText(name + "A1");
            if (zip != null)
                zip.setText("808080");
            email.setText(name + "@test.com");
            phone.setText("4501234567");
            cardNumber.setText("4242 4242 4242 4242");
            expires.setText("12/21");
            cvv.setText("132");
        }

        // true while the last edit inserted characters, false while deleting
        boolean[] typing = {false};

        // keeps the expiry date in a valid MM/YY shape while the user types
        expires.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        // Each setText below runs this watcher again, and beforeTextChanged then recomputes typing
        // for the replacement text.
        expires.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after is the number of characters replacing the changed range, so a deletion
                // gives 0 and an insertion gives more.
                typing[0] = after > 0;
            }

            @Override public void afterTextChanged(Editable text) {
                int count = text.length();
                int i = text.toString().indexOf("/");
                // No month starts with a digit above 1, so a first digit such as "3" is cleared.
                if (typing[0] && count == 1 && Integer.parseInt(text.toString()) > 1) {
                    expires.setText("");
                } else if (typing[0] && count == 2 && Integer.parseInt(text.subSequence(0, 2).toString()) == 0) {
                    expires.setText(text.subSequence(0, 1));
                } else if (typing[0] && count == 2 && Integer.parseInt(text.subSequence(0, 2).toString()) > 12) {
                    expires.setText(text.subSequence(0, 1));
                } else if (typing[0] && count == 3 && i == -1 && Integer.parseInt(text.subSequence(2, 3).toString()) < 1) {
                    expires.setText(text.subSequence(0, 2));
                } else if (typing[0] && count == 5) {
                    Calendar c = Calendar.getInstance();
                    if (Integer.parseInt(text.subSequence(3, 5).toString()) + 2000 < c.get(Calendar.YEAR))
                        expires.setText(text.subSequence(0, 4));
                } else if (typing[0] && text.toString().length() == 3 && i == -1) {
                    expires.setText(text.subSequence(0, 2) + "/" + text.subSequence(2, 3));
                } else if (!typing[0] && count == 3 && i != -1) {
                    expires.setText(text.subSequence(0, 2));
                }
            }
        });

        cardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reformats only when the text is not already in an accepted grouped shape. The
                // listener is removed around setText so this watcher does not run again on its own
                // change, and the cursor is moved to the end.
                if (s.length() > 0 && !pattern.matcher(s).matches()) {
                    String userInput = s.toString();
                    String ss = stripNonDigits(userInput);
                    String formatted = formatCardNumber(ss);
                    cardNumber.removeTextChangedListener(this);
                    cardNumber.setText(formatted);
                    cardNumber.setSelection(formatted.length());
                    cardNumber.addTextChangedListener(this);

                }
            }

            // Also sets the length limit as a side effect: Amex numbers use 4-6-5 groups within 17
            // characters, others groups of four within 19. "378282246310005" becomes "3782 822463
            // 10005".
            public String formatCardNumber(String ss) {
                String b = "";

                if (isAmexPrefix(ss)) {
                    cardNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
                    for (int i = 0; i < ss.length(); i++) {
                        if (i == 4 || i == 10) {
                            b += " ";
                        }
                        b += ss.charAt(i);
                    }
                } else {
                    cardNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
                    for (int i = 0, j = 0; i < ss.length(); i++) {
                        // here we take 4 char and step into another string
                        b += ss.charAt(i);
                        // The space is added only when more digits follow, so "42424242" gives
                        // "4242 4242" with no trailing space.
                        if (++j == 4 && i < ss.length() - 1) {
                            b += " ";
                            j = 0;
                        }
                    }
                }
                return b;
            }
        });

        // The platform watcher inserts separators; getPhoneDigits removes them again before
        // sending.
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        this.userInfoTextViews = new TextView[]{
                firstName,
                lastName,
                password,
                phone,
                zip,
                email,
                username,
                birthday
        };

        this.creditCardTextViews = new TextView[]{cardName, cardNumber, expires, cvv};

        // Null entries, from layouts without zip or birthday, are skipped.
        for (TextView textView : userInfoTextViews)
            if (textView != null)
                textView.setOnFocusChangeListener(this);
        for (TextView textView : creditCardTextViews)
            textView.setOnFocusChangeListener(this);
    }

    /**
     * Keeps only the ASCII characters '0' to '9' (codes 48 to 57), dropping spaces, slashes and
     * other separators.
     */
    private String stripNonDigits(CharSequence input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c > 47 && c < 58)
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The first matching state set wins: a disabled view, or one neither pressed nor focused, gets
     * the theme's colorControlNormal; the empty set catches the rest, pressed or focused, and gets
     * color.
     */
    public static ColorStateList createColorStateList(Context context, int color) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused},
                        new int[]{},
                },
                new int[]{
                        resolveThemeColor(context, R.attr.colorControlNormal),
                        resolveThemeColor(context, R.attr.colorControlNormal),
                        color
                }
        );
    }

    /**
     * Gives 0 if the attribute holds no color; the TypedArray is recycled in finally, so it is
     * released even if getColor throws.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return ta.getColor(0, 0);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Losing focus sends the view to the checker for its array; views in neither array are not
     * checked. Gaining focus resets the tint to normal so a red field stops looking invalid while
     * it is edited.
     */
    @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (Arrays.asList(userInfoTextViews).contains(v))
                validateField(v);
            else if (Arrays.asList(creditCardTextViews).contains(v))
                validateCardField(v);
        } else {
            // The picker opens on the calendar's stored date, which is today until a date has been
            // picked.
            if (v == birthday) {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpd = new DatePickerDialog(
                        v.getContext(), R.style.DialogStyle, this, year, month, day);
                dpd.setOnDismissListener(this);
                dpd.show();
                // Buttons are only available after show(), so the negative button is recoloured
                // after the dialog appears.
                int color = ContextCompat.getColor(v.getContext(), R.color.secondary_text_color);
                dpd.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
            }
            setValidState(v, true);
        }
    }

    private void applyTint(Context context) {
        ColorStateList colorStateList = createColorStateList(context, color);

        ViewCompat.setBackgroundTintList(firstName, colorStateList);
        ViewCompat.setBackgroundTintList(lastName, colorStateList);
        ViewCompat.setBackgroundTintList(password, colorStateList);
        ViewCompat.setBackgroundTintList(phone, colorStateList);
        if (zip != null)
            ViewCompat.setBackgroundTintList(zip, colorStateList);
        ViewCompat.setBackgroundTintList(email, colorStateList);
        ViewCompat.setBackgroundTintList(cardName, colorStateList);
        ViewCompat.setBackgroundTintList(cardNumber, colorStateList);
        ViewCompat.setBackgroundTintList(expires, colorStateList);
        ViewCompat.setBackgroundTintList(cvv, colorStateList);
        if (birthday != null) {
            ViewCompat.setBackgroundTintList(birthday, colorStateList);
            // A tap on a birthday field that already has focus fires no focus change, so the click
            // handler calls onFocusChange directly to open the picker again.
            birthday.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onFocusChange(v, true);
                }
            });
        }
        if (gender != null) {
            ViewCompat.setBackgroundTintList(gender, colorStateList);
        }
    }

    /**
     * Names, zip and phone are left out when empty, while userName, password and email are always
     * sent; text is sent untrimmed.
     */
    public JSONObject toBasicJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String firstNameText = firstName.getText().toString();
        String lastNameText = lastName.getText().toString();
        String zipText = zip != null ? zip.getText().toString() : null;
        String phoneText = phone.getText().toString();

        if (!isEmpty(firstNameText))
            jsonObject.put("firstName", firstNameText);
        if (!isEmpty(lastNameText))
            jsonObject.put("lastName", lastNameText);
        jsonObject.put("userName", username.getText().toString());
        jsonObject.put("password", password.getText().toString());
        if (!isEmpty(zipText))
            jsonObject.put("zipCode", zipText);
        if (!isEmpty(phoneText))
            jsonObject.put("phoneNumber", getPhoneDigits());
        jsonObject.put("email", email.getText().toString());
        return jsonObject;
    }

    /**
     * Same account fields as toBasicJson but trimmed, except the password, plus plan, bike count
     * and card data. The expiry is split on the slash: "12/21" gives month "12" and year "2021",
     * so expires must already be in MM/YY form.
     */
    public JSONObject toFullJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String firstNameText = firstName.getText().toString();
        String lastNameText = lastName.getText().toString();
        String zipText = zip != null ? zip.getText().toString() : null;
        String phoneText = phone.getText().toString();

        if (!isEmpty(firstNameText))
            jsonObject.put("firstName", firstNameText.trim());
        if (!isEmpty(lastNameText))
            jsonObject.put("lastName", lastNameText.trim());
        jsonObject.put("userName", username.getText().toString().trim());
        jsonObject.put("password", password.getText().toString());

        if (!isEmpty(zipText))
            jsonObject.put("zipCode", zipText.trim());
        if (!isEmpty(phoneText))
            jsonObject.put("phoneNumber", getPhoneDigits());
        jsonObject.put("email", email.getText().toString().trim());

        jsonObject.put("planId", plan.getId());
        jsonObject.put("nbBikes", nbBikes);
        jsonObject.put("agreementId", plan.getAgreementId());

        String[] dateStr = expires.getText().toString().split("/");
        String expYear = "20" + dateStr[1];
        String expMonth = dateStr[0];

        JSONObject cardObject = new JSONObject();
        cardObject.put("cardNumber", stripNonDigits(cardNumber.getText().toString()));
        cardObject.put("cardName", cardName.getText().toString());
        cardObject.put("cvv", cvv.getText().toString());
        cardObject.put("expiryYear", expYear);
        cardObject.put("expiryMonth", expMonth);
        jsonObject.put("card", cardObject);

        return jsonObject;
    }

    /**
     * Without a billing address it returns a flat account object; with one it wraps that object
     * under "accountHolder" next to a "billing" object holding the address and card.
     */
    public JSONObject toJsonWithAddresses(EightDAddress shippingAddress,
                                          EightDAddress billingAddress) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "h");
        if (shippingAddress != null)
            jsonObject.put("shippingAddress", shippingAddress.toJson());

        String firstNameText = firstName.getText().toString();
        String lastNameText = lastName.getText().toString();
        String phoneText = phone.getText().toString();

        if (!isEmpty(firstNameText))
            jsonObject.put("firstName", firstNameText.trim());
        if (!isEmpty(lastNameText))
            jsonObject.put("lastName", lastNameText.trim());
        // Keeps the first two characters of the default locale's language code, for example "fr".
        jsonObject.put("language", Locale.getDefault().getLanguage().substring(0, 2));

        // The "email" key takes the username field's text; validateField requires that field to be
        // an email when the email field is hidden.
        jsonObject.put("email", username.getText().toString().trim());
        jsonObject.put("password", password.getText().toString());

        if (billingAddress != null) {
            // These account flags are only added when billing data is sent.
            jsonObject.put("externalId", "member0");
            jsonObject.put("emailCorrespondence", false);
            jsonObject.put("overageFeesEmailEnabled", false);
            jsonObject.put("termsAndConditionsAcceptanceDateMs", System.currentTimeMillis());
        }
        if (!isEmpty(phoneText))
            jsonObject.put("phoneNumber", getPhoneDigits());

        JSONObject birthdayObj = new JSONObject();
        // Calendar months count from 0, so 1 is added: January is sent as 1.
        birthdayObj.put("month", 1 + calendar.get(Calendar.MONTH));
        birthdayObj.put("year", calendar.get(Calendar.YEAR));
        birthdayObj.put("day", calendar.get(Calendar.DAY_OF_MONTH));
        jsonObject.put("birthday", birthdayObj);

        if (gender != null) {
            String genderCode;
            switch (gender.getSelectedItemPosition()) {
            case 0:
                genderCode = "f";
                break;
            case 1:
                genderCode = "m";
                break;
            case 2:
                genderCode = "o";
                break;
            default:
                genderCode = "o";
                break;
            }
            jsonObject.put("gender", genderCode);
        }

        JSONObject creditCardObject = null;
        if (billingAddress != null) {
            String[] dateStr = expires.getText().toString().split("/");
            creditCardObject = new JSONObject();
            creditCardObject.put("holderName", cardName.getText().toString());
            // Spaces are removed from the card number before it is passed to EightDSource.signUrl.
            creditCardObject.put("number", EightDSource.signUrl(cardNumber.getText().toString().replaceAll(" ", "")));
            creditCardObject.put("expirationMonth", Integer.parseInt(dateStr[0]));
            // The two-digit year becomes a full one: "12/21" gives month 12 and year 2021.
            creditCardObject.put("expirationYear", Integer.parseInt(dateStr[1]) + 2000);

            JSONObject billingAddressJson = new JSONObject();
            billingAddressJson.put("address", billingAddress.toJson());
            billingAddressJson.put("creditCard", creditCardObject);

            JSONObject signUpJsonObject = new JSONObject();
            signUpJsonObject.put("accountHolder", jsonObject);
            signUpJsonObject.put("billing", billingAddressJson);

            return signUpJsonObject;
        }
        return jsonObject;
    }

    /**
     * Each branch tints its view and returns the result; a view that matches no branch, including
     * a null entry, counts as valid. Ranges: zip 2 to 10 characters, names 1 to 45, username 2 to
     * 44.
     */
    private boolean validateField(View v) {
        boolean success = true;
        // The email field is checked only while visible.
        if (v == email && email.getVisibility() == View.VISIBLE) {
            success = isEmailValid(email);
            success = setValidState(email, success);
        } else if (v == phone) {
            success = setValidState(phone, isPhoneValid());
        } else if (v == zip && zip != null) {
            success = setValidState(zip, zip.getText().length() < 11 && zip.getText().length() > 1);
        } else if (v == password) {
            // For eightd plans the password needs a lowercase letter, an uppercase letter and a
            // digit, and at least 8 characters; otherwise it needs 2 to 14 characters of any kind.
            if (plan != null && plan instanceof com.calvalio.CTPM.model.eightd.Plan) {
                success = setValidState(
                        password,
                        password.getText().toString().matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$"));
            } else {
                success = setValidState(password, password.getText().length() > 1 && password.getText().length() < 15);
            }
        } else if (v == lastName) {
            success = setValidState(lastName, lastName.getText().length() < 46 && lastName.getText().length() > 0);
        } else if (v == firstName) {
            success = setValidState(firstName, firstName.getText().length() < 46 && firstName.getText().length() > 0);
        } else if (v == username) {
            // When the email field is hidden, the username must itself be a valid email address.
            if (email.getVisibility() == View.VISIBLE) {
                success = setValidState(username, username.getText().length() < 45 && username.getText().length() > 1);
            } else {
                success = setValidState(username, isEmailValid(username));
            }
        } else if (v == birthday && v != null) {
            success = setValidState(birthday, birthday.getText().length() > 0);
        }
        return success;
    }

    /**
     * The card-number length counts the inserted spaces, so "4242 4242 4242" (12 digits and 2
     * spaces) already reaches 14. The expiry must be exactly 5 characters, as in "12/21".
     */
    private boolean validateCardField(View v) {
        boolean success = true;
        if (v == cardName) {
            success = setValidState(cardName, cardName.getText().length() > 1);
        } else if (v == cardNumber) {
            success = setValidState(cardNumber, cardNumber.getText().length() >= 14);
        } else if (v == expires) {
            success = setValidState(expires, expires.getText().length() == 5);
        } else if (v == cvv) {
            success = setValidState(cvv, cvv.getText().length() > 0);
        }
        return success;
    }

    /**
     * Both methods are aliases for the nbBikes field.
     */
    public int getPassCount() { return nbBikes; }
    public void setNumberOfBikes(int nbBikes) { setNbBikes(nbBikes); }

    /**
     * Every field is checked, not stopping at the first failure, so each bad field turns red; only
     * the first one in array order gets focus.
     */
    public boolean validatePersonalInfo() {
        boolean success = true;
        boolean hasFailure = false;
        for (TextView v : userInfoTextViews) {
            if (!validateField(v) && !hasFailure) {
                v.requestFocus();
                hasFailure = true;
            }
        }
        return !hasFailure && success;
    }

    public boolean validateCardInfo() {
        boolean success = true;
        boolean hasFailure = false;
        for (TextView v : creditCardTextViews) {
            if (!validateCardField(v) && !hasFailure) {
                v.requestFocus();
                hasFailure = true;
            }
        }
        return !hasFailure && success;
    }

    /**
     * Joins all digit runs: "(555) 123-4567" gives "5551234567"; returns an empty string if there
     * are no digits.
     */
    public String getPhoneDigits() {
        Pattern digitPattern = Pattern.compile("\\d+");
        Matcher digitMatcher = digitPattern.matcher(phone.getText().toString());
        String resultNumbersString = "";
        while (digitMatcher.find()) {
            resultNumbersString += digitMatcher.group(0);
        }
        return resultNumbersString;
    }

    /**
     * Counts digits only, so formatting characters do not affect the 10 to 15 digit range.
     */
    public boolean isPhoneValid() {
        String phone = getPhoneDigits();
        return phone.length() >= 10 && phone.length() <= 15;
    }

    /**
     * The local part uses the listed characters; the domain is either a bracketed four-part
     * numeric address or dotted labels ending in a label of 2 or more letters. The whole text must
     * also be 2 to 44 characters.
     */
    public boolean isEmailValid(EditText editText) {
        String email = editText.getText().toString();

        String emailPattern = "^[a-zA-Z0-9.!#$%&" + "'*+/=?^_`{|}~-]+@((" + "\\[[0-9]{1,3}\\.[0-9]" + "{1,3}\\.[0-9]{1,3}\\." + "[0-9]{1,3}\\])|("
        // Subdomain
                + "([a-zA-Z\\-0-9]+\\.)+" + "[a-zA-Z]{2,}))$";

        Pattern patternEmail = Pattern.compile(emailPattern);
        Matcher patternMatcherEmail = patternEmail.matcher(email);

        return patternMatcherEmail.matches() && email.length() > 1 && email.length() < 45;
    }

    /**
     * Returns success unchanged, so callers can tint and keep the result in one step.
     */
    public boolean setValidState(View v, boolean success) {
        return applyValidTint(v, success, color);
    }

    /**
     * A failed field gets a plain red tint; a valid one gets the state list built from color.
     */
    public static boolean applyValidTint(View v, boolean success, int color) {
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        ColorStateList colorStateList = createColorStateList(v.getContext(), color);

        if (!success) {
            ViewCompat.setBackgroundTintList(v, red);
            return false;
        } else {
            ViewCompat.setBackgroundTintList(v, colorStateList);
            return true;
        }
    }

    // American Express numbers start with 34 or 37
    private boolean isAmexPrefix(String number) {
        return number.startsWith("37") || number.startsWith("34");
    }

    /**
     * The picker's month is 0-based, the same as Calendar's, so it is stored as is; the field
     * shows the date in the device's short date format.
     */
    @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        if (birthday != null)
            birthday.setText(DateFormat.getDateFormat(birthday.getContext()).format(calendar.getTime()));
    }

    /**
     * Clearing focus makes the next tap gain focus again and reopen the picker; the resulting
     * focus loss also runs the birthday's non-empty check.
     */
    @Override public void onDismiss(DialogInterface dialogInterface) {
        if (birthday != null)
            birthday.clearFocus();
    }
}
