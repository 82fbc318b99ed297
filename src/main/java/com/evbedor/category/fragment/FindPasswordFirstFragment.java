/*
 * First step of password recovery. It reads one trimmed account string and sorts it with two
 * regular expressions as an 11-digit phone number or an email address, then calls the server. A
 * phone number goes straight to the SMS code request. An email first fetches its usernames and,
 * when there are any, opens a single-choice dialog whose OK button sends the email code for the
 * chosen name. The email, usernames and selectedIndex fields carry state from the request callback
 * to the dialog and its listener. Each successful step replaces fragment_containers with a
 * FindPasswordPhoneFragment that carries the account and its type.
 */
package com.evbedor.category.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;
import com.evbedor.category.R;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.utils.NetworkUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordFirstFragment extends BaseFragment {

    @InjectView(R.id.phone_num)
    EditText mPhoneNum;
    @InjectView(R.id.register_next)
    TextView mRegisterNext;

    /**
     * Set in onClick and again in getUsernamesByEmail. The dialog listener reads it when it sends
     * the code.
     */
    String email;
    /**
     * Filled in server order from a non-empty reply, so dialog row i is usernames[i]. It stays
     * null until the first such reply.
     */
    String[] usernames;

    /**
     * Passed on as the find type of FindPasswordPhoneFragment. detectAccountType returns 3 for
     * input that is neither of these.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PHONE = 2;
    /**
     * The dialog row last tapped, or 0. It is an index into usernames.
     */
    int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_password_first, container, false);
        // Binds the @InjectView fields to this view. They stay usable until ButterKnife.reset in
        // onDestroyView.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRegisterNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so spaces alone count as empty and a padded entry such as ' 13800000000
                // ' still matches the anchored phone pattern.
                String account = mPhoneNum.getText().toString().trim();
                if (account.length() == 0) {
                    showToast("请输入手机号或邮箱号");
                    return;
                }
                // A network type of 0 stops here with a toast, so no request is sent.
                if (NetworkUtils.getNetworkType(getActivity()) == 0) {
                    showToast("请检查网络连接");
                    return;
                }
                // The default case catches the 3 that detectAccountType returns for unmatched
                // input and only shows a toast.
                int accountType = detectAccountType(account);
                switch (accountType) {
                    case TYPE_EMAIL: {
                        email = account;
                        getUsernamesByEmail(email);
                    } break;
                    case TYPE_PHONE: {
                        sendSmsCode(account);
                    } break;
                    default: {
                        showToast("请输入正确的手机号或邮箱号");
                    } break;
                }
            }
        });

    }

    /**
     * Posts the email to customer_getusernamesbyemail. A non-empty 'username' array is copied into
     * usernames and opens the chooser. An absent key or an empty array goes straight to the code
     * page with no username. A JSON parse error is only logged, and the screen stays as it is.
     */
    private void getUsernamesByEmail(final String email) {
        this.email = email;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", email);
        JVolleyUtils.getInstance().request("customer_getusernamesbyemail", jsonObject, new RequestCallBack() {
            @Override
            public void onSuccess(String result) {
                // result holds a "count" and a "username" array
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (! jsonObject.isNull("username")) {
                        JSONArray array = jsonObject.getJSONArray("username");
                        // For example, ['a','b'] gives a usernames array of length 2 and opens the
                        // dialog, while [] skips the dialog.
                        if(array != null && array.length() > 0) {
                            usernames = new String[array.length()];
                            for(int i = 0; i < array.length(); i ++) {
                                usernames[i] = array.getString(i);
                            }
                            showUsernameDialog();
                        } else {
                            // Uses the two-argument newInstance, so the next page receives an
                            // empty string as the username.
                            FindPasswordPhoneFragment fragment = (FindPasswordPhoneFragment) FindPasswordPhoneFragment.newInstance(email, TYPE_EMAIL);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            // The transaction is committed without addToBackStack.
                            ft.replace(R.id.fragment_containers, fragment);
                            ft.commit();
                        }
                    } else {
                        FindPasswordPhoneFragment fragment = (FindPasswordPhoneFragment) FindPasswordPhoneFragment.newInstance(email, TYPE_EMAIL);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_containers, fragment);
                        ft.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Shows the usernames with row 0 checked and an OK button. Row taps and the button both go to
     * dialogClickListener, which tells them apart by the which value.
     */
    final void showUsernameDialog() {
        // Reset because the dialog checks row 0 on open. Without it, pressing OK at once would
        // send a row index left from an earlier dialog.
        selectedIndex = 0;
        new AlertDialog.Builder(getActivity())
                .setTitle("请选择您的用户名")
                .setSingleChoiceItems(usernames, 0, dialogClickListener)
                .setPositiveButton("确定", dialogClickListener)
                .show();
    }

    // 定义个事件方法
    public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Row taps pass the row index, 0 or more, while OK passes BUTTON_POSITIVE, which is
            // negative. For example, tapping row 1 and then OK sends the code for usernames[1].
            if(which == DialogInterface.BUTTON_POSITIVE) {
                sendEmailCode(email, usernames[selectedIndex]);
            } else {
                selectedIndex  = which;
            }
        }
    };

    /**
     * Compiles both patterns on every call and tries the phone pattern first. Any exception is
     * logged, and such input falls through to 3 like unmatched input.
     */
    private int detectAccountType(String account) {
        // Exactly 11 digits: '13800000000' matches, while 10 or 12 digits, spaces or a leading '+'
        // do not.
        String phoneRegex = "^[\\d]{11}$";
        // The part before '@' needs at least two letters or digits, with single separator
        // characters allowed between them. The domain needs one or more dotted labels and a final
        // label of at least two letters. A single-character name before '@' is rejected.
        String emailRegex = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        try {
            Pattern pattern = Pattern.compile(phoneRegex);
            Matcher matcher = pattern.matcher(account);
            if(matcher.matches()) {
                return TYPE_PHONE;
            }
            pattern = Pattern.compile(emailRegex);
            matcher = pattern.matcher(account);
            if(matcher.matches()) {
                return TYPE_EMAIL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 3;
    }


    /**
     * Sends the email with flag 'forget'. Only the exact success reply string shows a toast and
     * moves on with the email, TYPE_EMAIL and userName. userName is not sent in the request and
     * only travels to the next page.
     */
    private void sendEmailCode(final String email, final String userName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("flag", "forget");
        JVolleyUtils.getInstance().request("customer_sendemailcode", jsonObject, new RequestCallBack() {
            @Override
            public void onSuccess(String result) {
                if("发送成功，请查收邮件".equals(result)) {
                    showToast("发送成功，请在30分钟内注册");
                    FindPasswordPhoneFragment fragment = (FindPasswordPhoneFragment)FindPasswordPhoneFragment.newInstance(email, TYPE_EMAIL, userName);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_containers, fragment);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Sends the number with flag 'forget' to customer_sendmsg. Only the exact success reply string
     * moves on, to the code page with the number and TYPE_PHONE. Any other reply leaves this page
     * in place.
     */
    private void sendSmsCode(final String phoneNum) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile", phoneNum);
        jsonObject.addProperty("flag", "forget");
        JVolleyUtils.getInstance().request("customer_sendmsg", jsonObject, new RequestCallBack() {
            @Override
            public void onSuccess(String result) {
                if("发送成功，请查收短信".equals(result)) {
                    showToast("已发送短信到:" +phoneNum);
                    FindPasswordPhoneFragment fragment = (FindPasswordPhoneFragment)FindPasswordPhoneFragment.newInstance(phoneNum, TYPE_PHONE);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_containers, fragment);
                    ft.commit();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected view fields once the view is destroyed.
        ButterKnife.reset(this);
    }

}
