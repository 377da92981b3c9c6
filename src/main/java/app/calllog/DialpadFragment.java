/*
 * Dial pad that builds a number in digits, shows it formatted for the "KR" region in inputText,
 * and searches contacts while typing. Key presses reach onClick, which calls appendDigit or
 * deleteDigit to change digits and the display. Each display change fires the text watcher, which
 * for two or more normalized characters asks MainTabActivity.searchContacts with the flag true.
 * setResults then shows either the first match or all of them, depending on expanded. Tapping a
 * match copies its number into the display, the call button starts CallWaitActivity for a result,
 * and an OK result clears the number. The contacts permission is requested at most once per
 * fragment instance, tracked by permissionPending.
 */
package app.calllog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

import com.bumptech.glide.request.RequestOptions;
import kr.or.zalsalin.cubecalllite.R;
import kr.or.zalsalin.cubecalllite.activity.CallWaitActivity;
import kr.or.zalsalin.cubecalllite.activity.MainTabActivity;
import kr.or.zalsalin.cubecalllite.manager.WrapLinearLayoutManager;
import kr.or.zalsalin.cubecalllite.model.ContactModel;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.jetbrains.annotations.NotNull;

import util.Logger;
import util.PermissionUtils;
import util.StringUtils;

// 발신 화면
public class DialpadFragment extends Fragment implements View.OnClickListener {
    // -----------------------------------------------------------------------------------------------------------------
    // variables
    // -----------------------------------------------------------------------------------------------------------------

    private final static int REQUEST_PERMISSION = 7000;

    private RecyclerView recyclerView;
    /**
     * Created by the first non-empty setResults call and kept across view recreations;
     * onCreateView reattaches it.
     */
    private ResultAdapter resultAdapter;
    /**
     * Shows the formatted number; the text watcher on it drives the contact search.
     */
    private TextView inputText;
    /**
     * Overlay shown only when the expanded list holds more than one match; it swallows touches.
     */
    private RelativeLayout backgroundLayout;
    private RelativeLayout resultLayout;
    /**
     * Built in onActivityCreated, after the view exists.
     */
    private WrapLinearLayoutManager layoutManager;

    public RequestManager requestManager;
    /**
     * Stays null unless attached to an Activity context; every vibrate call checks for null.
     */
    private Vibrator vibrator;

    /**
     * The number being dialled, created in onCreate. appendDigit appends to it without a null
     * check, so it must exist before any key press.
     */
    private StringBuilder digits = null;
    private Button foldButton;
    private TextView countText;
    /**
     * When false only the first match is listed. The fold button toggles it, and it is reset to
     * false whenever the query drops below two characters.
     */
    private boolean expanded;
    /**
     * True from onCreate. The first search that finds the permission denied requests it and clears
     * this flag, so later searches do not ask again.
     */
    private boolean permissionPending;

    // -----------------------------------------------------------------------------------------------------------------
    // main
    // -----------------------------------------------------------------------------------------------------------------

    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        Context context;
        private ArrayList<ContactModel> contacts;

        ResultAdapter(ArrayList<ContactModel> contacts) {
            this.contacts = contacts;
        }

        @Override
        @NotNull
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialpad_result_list, parent, false);
            context = parent.getContext();

            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NotNull ResultViewHolder holder, int position) {
            ContactModel contact = contacts.get(position);
            // The displayed, formatted text is passed through normalizePhoneNumber before it is
            // used for headers and highlighting.
            String query = StringUtils.normalizePhoneNumber(inputText.getText().toString().trim());

            // Same header rule as the contact list: with an empty query a row shows its initial's
            // first character only when it differs from the previous row's. INITIAL must hold at
            // least one character.
            if (StringUtils.isEmpty(query)) {
                if (position == 0) {
                    holder.initialText.setText(contact.getINITIAL().substring(0, 1));
                    holder.initialLayout.setVisibility(View.VISIBLE);
                } else {
                    try {
                        ContactModel beforeContact = contacts.get(position - 1);
                        if (contact.getINITIAL().substring(0, 1).equals(beforeContact.getINITIAL().substring(0, 1))) {
                            holder.initialLayout.setVisibility(View.GONE);
                        } else {
                            holder.initialText.setText(contact.getINITIAL().substring(0, 1));
                            holder.initialLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        holder.initialText.setText(contact.getINITIAL().substring(0, 1));
                        holder.initialLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // While dialling, rows are matches, so no headers are shown.
                holder.initialLayout.setVisibility(View.GONE);
            }

            // Without a URI the placeholder is set directly, replacing any photo left on a
            // recycled row.
            if (contact.getPROFILE_IMAGE_URI() != null) {
                RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .placeholder(R.drawable.img_nophoto_list)
                    ;

                requestManager
                    .load(contact.getPROFILE_IMAGE_URI())
                    .apply(requestOptions)
                    .into(holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.img_nophoto_list);
            }

            // An empty name shows the unknown-name string; otherwise name and number are
            // highlighted against the normalized query.
            if (StringUtils.isEmpty(contact.getNAME())) {
                holder.nameText.setText(R.string.unknown_name);
            } else {
                if (StringUtils.isEmpty(query)) {
                    holder.nameText.setText(contact.getNAME());
                } else {
                    holder.nameText.setText(StringUtils.highlight(query, contact.getNAME()));
                }
            }

            if (StringUtils.isEmpty(query)) {
                holder.numberText.setText(contact.getNUMBER());
            } else {
                holder.numberText.setText(StringUtils.highlight(query, contact.getNUMBER()));
            }

            final String number = contact.getNUMBER();
            // The whole row is clickable and replaces the current number with this contact's
            // number. Setting inputText fires the text watcher, so a new search runs for the
            // chosen number.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && getActivity() instanceof MainTabActivity) {
                        digits = new StringBuilder();
                        digits.append(number);

                        String numberText;
                        // A single character is shown as it is; longer numbers go through the
                        // formatter.
                        if (number.length() > 1) {
                            numberText = PhoneNumberUtils.formatNumber(number, "KR");
                        } else {
                            numberText = number;
                        }

                        inputText.setText(numberText);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        public void setContacts(ArrayList<ContactModel> contacts) {
            this.contacts = contacts;
            this.notifyDataSetChanged();
        }
    }

    private static class ResultViewHolder extends RecyclerView.ViewHolder {
        private ImageView profileImage;
        private TextView nameText;
        private TextView numberText;
        private TextView initialText;
        private RelativeLayout initialLayout;

        private ResultViewHolder(View view) {
            super(view);
            profileImage = view.findViewById(R.id.user_profile);
            nameText = view.findViewById(R.id.user_name);
            numberText = view.findViewById(R.id.call_number);
            initialText = view.findViewById(R.id.contact_idx);
            initialLayout = view.findViewById(R.id.contact_idx_layout);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // util
    // -----------------------------------------------------------------------------------------------------------------

    private void deleteDigit() {
        if (vibrator != null) {
            vibrator.vibrate(50);
        }

        // Removes the last character of the displayed text, not of digits, then reformats what is
        // left when it is longer than one character. digits is rebuilt from the displayed text, so
        // it keeps the formatter's separators. Text the formatter rejects becomes empty, which
        // clears both the display and digits. An empty display only resets digits.
        if (inputText != null && inputText.getText() != null && StringUtils.isNotEmpty(inputText.getText().toString())) {
            String text = inputText.getText().toString().substring(0, inputText.getText().toString().length() - 1);
            if (text.length() > 1) {
                text = PhoneNumberUtils.formatNumber(text, "KR");
            }
            if (text == null) {
                text = "";
            }
            inputText.setText(text);
            digits = new StringBuilder(text);
        } else {
            digits = new StringBuilder();
        }
    }

    private void appendDigit(String appendText) {
        if (vibrator != null) {
            vibrator.vibrate(50);
        }
        // The raw key value is appended before formatting. For example, digits "01" plus "0" gives
        // "010", which is then shown formatted.
        digits.append(appendText);

        String text;
        // With one character the key is shown as pressed; the formatter runs only from two
        // characters on.
        if (digits.length() > 1) {
            text = PhoneNumberUtils.formatNumber(digits.toString(), "KR");
        } else {
            text = appendText;
        }
        // A number the formatter cannot parse is shown as typed.
        if (text == null) {
            text = digits.toString();
        }

        inputText.setText(text);
    }

    private void refreshDisplay() {
        // Called from onResume to redraw the display from digits. It does nothing for null or
        // single-character digits, and leaves the display as it is in that case.
        if (digits != null && digits.length() > 1) {
            String text = PhoneNumberUtils.formatNumber(digits.toString(), "KR");
            inputText.setText(text == null ? digits.toString() : text);
        }
    }

    private void showSearchResults(String digits) {
        // Works only when hosted by MainTabActivity.
        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
            // With the permission denied, the request is made only once per instance; after that
            // the search does nothing and the old results stay on screen.
            if (PermissionUtils.isPermissionDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
                if (permissionPending) {
                    permissionPending = false;
                    PermissionUtils.requestFragmentPermissions(DialpadFragment.this, REQUEST_PERMISSION, Manifest.permission.READ_CONTACTS);
                }
            } else {
                // The true flag marks a dial-pad search, unlike the false flag the contact list
                // sends.
                MainTabActivity.searchContacts(digits, true);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // override
    // -----------------------------------------------------------------------------------------------------------------

    public static DialpadFragment newInstance() {
        DialpadFragment fragment = new DialpadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setResults(ArrayList<ContactModel> contacts) {
        // The count shows the total number of matches even when only one row is listed. With 3
        // matches collapsed, the count reads 3 and one row is shown; expanded, all 3 rows are
        // shown along with the overlay. Empty results hide both layouts. The method uses view
        // fields, so it needs onCreateView to have run.
        if (contacts.size() > 0) {
            countText.setText(String.valueOf(contacts.size()));
            if (resultAdapter == null) {
                if (expanded) {
                    resultAdapter = new ResultAdapter(contacts);
                } else {
                    // A fresh one-element list, so the caller's list is left untouched.
                    ArrayList<ContactModel> firstContactList = new ArrayList<>();
                    firstContactList.add(contacts.get(0));
                    resultAdapter = new ResultAdapter(firstContactList);
                }
                // The adapter is attached here only on first creation; later calls swap its list.
                recyclerView.setAdapter(resultAdapter);
            } else {
                if (expanded) {
                    resultAdapter.setContacts(contacts);
                } else {
                    ArrayList<ContactModel> firstContactList = new ArrayList<>();
                    firstContactList.add(contacts.get(0));
                    resultAdapter.setContacts(firstContactList);
                }
            }

            if (expanded && contacts.size() > 1) {
                backgroundLayout.setVisibility(View.VISIBLE);
            } else {
                backgroundLayout.setVisibility(View.GONE);
            }
            resultLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // The vibrator is looked up only for an Activity context.
        if (context instanceof Activity) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset per instance, not per view, so a typed number survives view recreation and
        // onResume redraws it.
        digits = new StringBuilder();
        requestManager = Glide.with(this);
        // Allows the one permission request that showSearchResults may make.
        permissionPending = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialpad, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        // A view made again for this fragment shows the results it already holds.
        recyclerView.setAdapter(resultAdapter);
        inputText = rootView.findViewById(R.id.dial_pad_input_text);
        resultLayout = rootView.findViewById(R.id.search_result_layout);
        backgroundLayout = rootView.findViewById(R.id.search_result_background_layout);
        foldButton = rootView.findViewById(R.id.search_result_fold_unfold_button);
        countText = rootView.findViewById(R.id.search_result_count);

        // Returning true consumes every touch on the overlay, so touches on it are not passed to
        // views behind it while the expanded list is open.
        backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Uniform auto-size shrinks the text so long numbers fit the field.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(inputText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including those made by appendDigit, deleteDigit, a row
                // click and a cleared display.
                Logger.logError("afterTextChanged ================");

                String query = StringUtils.normalizePhoneNumber(s.toString());
                // Fewer than two normalized characters hides the results and collapses the list.
                // For example, "0" hides and "01" searches.
                if (query.equals("") || query.length() < 2) {
                    backgroundLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);

                    expanded = false;
                    foldButton.setBackgroundResource(R.drawable.btn_result_unfold);
                } else {
                    showSearchResults(query);
                }
            }
        });
        foldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expand state is flipped first, then the search reruns so setResults redraws
                // the list in the new mode.
                expanded = !expanded;
                if (expanded) {
                    foldButton.setBackgroundResource(R.drawable.btn_result_fold);
                } else {
                    foldButton.setBackgroundResource(R.drawable.btn_result_unfold);
                }

                String query = StringUtils.normalizePhoneNumber(inputText.getText().toString());
                // With too short a query there is nothing to expand, so the state is forced back
                // to collapsed.
                if (query.equals("") || query.length() < 2) {
                    backgroundLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);

                    expanded = false;
                    foldButton.setBackgroundResource(R.drawable.btn_result_unfold);
                } else {
                    showSearchResults(query);
                }
            }
        });

        // All keys, delete and call are routed to this fragment's onClick.
        rootView.findViewById(R.id.dial_pad_0).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_1).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_2).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_3).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_4).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_5).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_6).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_7).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_8).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_9).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_sharp).setOnClickListener(this);
        rootView.findViewById(R.id.dial_pad_asterisk).setOnClickListener(this);
        rootView.findViewById(R.id.dial_del).setOnClickListener(this);
        rootView.findViewById(R.id.call_button).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity mainActivity = getActivity();

        layoutManager = new WrapLinearLayoutManager(mainActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDisplay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // On a grant the search reruns with the current normalized display; a denial changes
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainTabActivity.searchContacts(StringUtils.normalizePhoneNumber(inputText.getText().toString()), true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dial_pad_0:
                appendDigit("0");
                break;
            case R.id.dial_pad_1:
                appendDigit("1");
                break;
            case R.id.dial_pad_2:
                appendDigit("2");
                break;
            case R.id.dial_pad_3:
                appendDigit("3");
                break;
            case R.id.dial_pad_4:
                appendDigit("4");
                break;
            case R.id.dial_pad_5:
                appendDigit("5");
                break;
            case R.id.dial_pad_6:
                appendDigit("6");
                break;
            case R.id.dial_pad_7:
                appendDigit("7");
                break;
            case R.id.dial_pad_8:
                appendDigit("8");
                break;
            case R.id.dial_pad_9:
                appendDigit("9");
                break;
            case R.id.dial_pad_sharp:
                appendDigit("#");
                break;
            case R.id.dial_pad_asterisk:
                appendDigit("*");
                break;
            case R.id.dial_del:
                deleteDigit();
                break;
            case R.id.call_button:
                Intent callWaitIntent = new Intent(getContext(), CallWaitActivity.class);

                // 4자리 내선번호는 대표번호 앞자리를 붙여 발신
                String phoneNumberString;
                // When digits holds exactly four characters, the fixed prefix "0700000" is
                // prepended and the display shows the formatted result. For example, "1234" is
                // sent as "07000001234". Any other length is sent as it stands.
                if (digits.toString().length() == 4) {
                    phoneNumberString = "0700000" + digits.toString();
                    String phoneNumberText = PhoneNumberUtils.formatNumber(phoneNumberString, "KR");
                    inputText.setText(phoneNumberText);
                } else {
                    phoneNumberString = digits.toString();
                }

                callWaitIntent.putExtra("extra_phone_number", phoneNumberString);
                // Request code 4097 is matched in onActivityResult to clear the number after the
                // call.
                startActivityForResult(callWaitIntent, 4097);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 4097 clears digits and the display; any other result keeps
        // the number so it can be dialled again. The cleared display fires the text watcher, which
        // hides the results.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 4097:
                        digits = new StringBuilder();
                        inputText.setText("");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
}
