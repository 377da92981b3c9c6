/*
 * Shows the contact list with a search box above it and a call button on each row. This fragment
 * runs no search itself: typing, the keyboard search key and a permission grant all call
 * MainTabActivity.searchContacts with the flag false, and setContacts takes a list in, builds or
 * refreshes the adapter and picks the empty-state message. The adapter reads the search box on
 * every bind, so rows get initial-letter headers only while the box is blank and highlighted
 * matches otherwise. If the contacts read permission is denied when the view is created, it is
 * requested, and a grant shows the search bar and runs an empty search.
 */
package app.calllog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

// 연락처 목록 화면
public class ContactFragment extends Fragment {
    // -----------------------------------------------------------------------------------------------------------------
    // variables
    // -----------------------------------------------------------------------------------------------------------------

    private final static int REQUEST_PERMISSION = 7000;

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Created by the first setContacts call and kept across view recreations; onCreateView
     * reattaches it to each new RecyclerView.
     */
    private ContactAdapter adapter;
    private WrapLinearLayoutManager layoutManager;

    /**
     * Glide request manager bound to this fragment's lifecycle. It is set in onCreate and must
     * exist before any row is bound, because every row with a profile image loads through it.
     */
    public RequestManager requestManager;

    /**
     * Its current text is read by every onBindViewHolder and by setContacts, so both rely on
     * onCreateView having run first.
     */
    private EditText searchInput;
    private Button clearButton;
    private RelativeLayout searchLayout;
    private RelativeLayout emptyLayout;
    /**
     * Receives one of three messages chosen in setContacts, or the not-permitted message from
     * onRequestPermissionsResult.
     */
    private TextView emptyDescription;

    // -----------------------------------------------------------------------------------------------------------------
    // main
    // -----------------------------------------------------------------------------------------------------------------

    private class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {
        Context context;
        /**
         * Held by reference and swapped as a whole by setContacts; rows index into it by adapter
         * position.
         */
        private ArrayList<ContactModel> contacts;

        ContactAdapter(ArrayList<ContactModel> contacts) {
            this.contacts = contacts;
        }

        @Override
        @NotNull
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches each row itself; passing the
            // parent still gives the row its layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list, parent, false);
            context = parent.getContext();

            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NotNull ContactViewHolder holder, int position) {
            ContactModel contact = contacts.get(position);
            // Read at bind time, so how a row looks depends on the box contents when it is drawn,
            // not when the list arrived.
            String query = searchInput.getText().toString().trim();

            // With a blank query a row shows a header holding the first character of its INITIAL,
            // unless the row before has the same first character. For rows with initials A, A, B,
            // headers appear on rows 0 and 2 only. This needs the list ordered by initial and
            // every INITIAL at least one character long, since substring(0, 1) throws on an empty
            // string.
            if (StringUtils.isEmpty(query)) {
                if (position == 0) {
                    holder.initialText.setText(contact.getINITIAL().substring(0, 1));
                    holder.initialLayout.setVisibility(View.VISIBLE);
                } else {
                    // position is at least 1 here; if the previous row cannot be fetched, the row
                    // falls back to showing its own header.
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
                // Search results are not grouped, so no row shows a header.
                holder.initialLayout.setVisibility(View.GONE);
            }

            // Without a URI the placeholder is set directly, which also replaces any photo a
            // recycled row was still showing.
            if (contact.getPROFILE_IMAGE_URI() != null) {
                // RESOURCE keeps the decoded, center-cropped result in the disk cache; the
                // placeholder shows until the load finishes.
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

            // An empty name shows the unknown-name string and is never highlighted; otherwise the
            // name is highlighted only while a search is active.
            if (StringUtils.isEmpty(contact.getNAME())) {
                holder.nameText.setText(R.string.unknown_name);
            } else {
                if (StringUtils.isEmpty(query)) {
                    holder.nameText.setText(contact.getNAME());
                } else {
                    holder.nameText.setText(StringUtils.highlight(query, contact.getNAME()));
                }
            }

            // The number is highlighted by the same rule as the name.
            if (StringUtils.isEmpty(query)) {
                holder.numberText.setText(contact.getNUMBER());
            } else {
                holder.numberText.setText(StringUtils.highlight(query, contact.getNUMBER()));
            }

            // Captured per bind and the listener replaced each time, so a recycled row always
            // dials the contact it now shows. The number travels to CallWaitActivity under the
            // "extra_phone_number" extra.
            final String number = contact.getNUMBER();
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callWaitIntent = new Intent(getContext(), CallWaitActivity.class);
                    callWaitIntent.putExtra("extra_phone_number", number);
                    startActivity(callWaitIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        /**
         * notifyDataSetChanged redraws every row, which the header rule needs, because a row's
         * header depends on its neighbour and on the query.
         */
        public void setContacts(ArrayList<ContactModel> contacts) {
            this.contacts = contacts;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Looks up each child view once per inflated row so binds do not search the view tree again.
     */
    private static class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView profileImage;
        private TextView nameText;
        private TextView numberText;
        private Button callButton;
        private TextView initialText;
        private RelativeLayout initialLayout;

        private ContactViewHolder(View view) {
            super(view);
            profileImage = view.findViewById(R.id.user_profile);
            nameText = view.findViewById(R.id.user_name);
            numberText = view.findViewById(R.id.call_number);
            initialText = view.findViewById(R.id.contact_idx);
            callButton = view.findViewById(R.id.calling_button);
            initialLayout = view.findViewById(R.id.contact_idx_layout);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // util
    // -----------------------------------------------------------------------------------------------------------------

    private void refreshSearch() {
        // Sends the same empty query the text watcher sends when the box is cleared, which reloads
        // the unfiltered list through MainTabActivity.
        MainTabActivity.searchContacts("", false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // override
    // -----------------------------------------------------------------------------------------------------------------

    public static ContactFragment newInstance() {
        // Arguments are an empty Bundle; the fragment keeps no state in them.
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter is created on the first call. It is attached here only if the list view already
     * exists, else by onCreateView.
     */
    public void setContacts(ArrayList<ContactModel> contacts) {
        if (adapter == null) {
            adapter = new ContactAdapter(contacts);
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        } else {
            adapter.setContacts(contacts);
        }

        // The list counts as shown only when it is non-empty and the view exists; any other case
        // shows the empty layout. That branch dereferences emptyLayout and searchInput, so it
        // assumes onCreateView has run.
        if (contacts.size() > 0 && recyclerView != null) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);

            // Message choice: a blank box with the permission denied gives the not-permitted text,
            // a blank box with the permission held gives the no-contacts text, and any typed text
            // gives the search-not-found text.
            if (StringUtils.isEmpty(searchInput.getText().toString())) {
                if (PermissionUtils.isPermissionDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    emptyDescription.setText(R.string.search_contact_not_permitted);
                } else {
                    emptyDescription.setText(R.string.contact_result_not_found);
                }
            } else {
                emptyDescription.setText(R.string.search_contact_not_found);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first grant result is checked; an empty
        // result array counts as a denial.
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant the search bar appears and the full list is loaded.
                searchLayout.setVisibility(View.VISIBLE);
                refreshSearch();
            } else {
                // On a denial the search bar is hidden so no search can be typed, and the empty
                // layout explains why.
                searchLayout.setVisibility(View.GONE);
                emptyDescription.setText(R.string.search_contact_not_permitted);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView so the adapter can load images as soon as rows bind.
        requestManager = Glide.with(this);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        // The RecyclerView gets its layout manager later, in onActivityCreated.
        recyclerView = rootView.findViewById(R.id.recyclerview);
        // A view made again for this fragment shows the list it already holds.
        recyclerView.setAdapter(adapter);
        searchInput = rootView.findViewById(R.id.search_text);
        clearButton = rootView.findViewById(R.id.search_text_clear_button);
        searchLayout = rootView.findViewById(R.id.search_layout);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        emptyDescription = rootView.findViewById(R.id.empty_description);

        // The search key with non-blank trimmed text runs a search and returns true to consume the
        // action. Blank text or any other action returns false, leaving the keyboard's default
        // handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // 키패드의 검색버튼 or 돋보기아이콘을 누를때
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (StringUtils.isNotEmpty(searchInput.getText().toString().trim())) {
                        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
                            MainTabActivity.searchContacts(searchInput.getText().toString().trim(), false);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the box holds text.
                if (s.toString().equals("")) {
                    clearButton.setVisibility(View.GONE);
                    Logger.logError("afterTextChanged ================");
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Every change, including clearing the box, sends the untrimmed text as a search,
                // so clearing reloads the full list.
                MainTabActivity.searchContacts(s.toString(), false);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the text watcher above, which hides this button and
                // reloads the full list.
                searchInput.setText("");
            }
        });

        // Checked on every view creation. A denial requests the permission, with the answer
        // arriving in onRequestPermissionsResult; otherwise the search bar is shown and the full
        // list is loaded at once.
        if (getActivity() != null && getActivity() instanceof MainTabActivity) {
            if (PermissionUtils.isPermissionDenied(getActivity(), Manifest.permission.READ_CONTACTS)) {
                PermissionUtils.requestFragmentPermissions(this, REQUEST_PERMISSION, Manifest.permission.READ_CONTACTS);
            } else {
                searchLayout.setVisibility(View.VISIBLE);
                refreshSearch();
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity mainActivity = getActivity();

        // Set here, after onCreateView has found the RecyclerView; until this runs the list has no
        // layout manager and lays out no rows.
        layoutManager = new WrapLinearLayoutManager(mainActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    // -----------------------------------------------------------------------------------------------------------------
}
