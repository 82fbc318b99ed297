/*
 * Registers an account by email. The next button validates email, user name and password locally.
 * If they pass, a confirmation dialog echoes the email, and the registration is posted only when
 * the user confirms. A successful response carries an encrypted key and an optional encrypted
 * token. Both are decrypted with JVolleyUtils.AES_KEY and stored in preferences and on the
 * JVolleyUtils singleton, then the profile fields are saved and MainActivity is started. An
 * exception anywhere in that sequence, including a key that decrypts to empty, shows a failure
 * toast instead.
 */
package com.evbedor.category.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;
import com.evbedor.category.BaseActivity;
import com.evbedor.category.MainActivity;
import com.evbedor.category.R;
import com.evbedor.category.dialog.AlertDialog;
import com.evbedor.category.entity.UserInfo;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.kekeutils.ResponseInfo;
import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.SPUtil;
import com.evbedor.category.utils.SpannableUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailRegisterFragment extends BaseFragment {


    @InjectView(R.id.user_email)
    AutoCompleteTextView mUserEmail;
    @InjectView(R.id.clear_edit)
    View mClearEdit;
    @InjectView(R.id.user_name)
    EditText mUserName;
    @InjectView(R.id.user_password)
    EditText mUserPassword;
    @InjectView(R.id.hide_password)
    CheckBox mHidePassword;
    @InjectView(R.id.register_next)
    TextView mRegisterNext;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_register, container, false);
        // Views are injected here and released in onDestroyView through ButterKnife.reset.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRegisterNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mUserEmail.getText().toString();
                String username = mUserName.getText().toString();
                String password = mUserPassword.getText().toString();
                // An empty string from validateRegisterInput means every check passed; otherwise
                // the returned message is shown as a toast.
                String tips = validateRegisterInput(email, username, password);
                if (TextUtils.isEmpty(tips)) {
                    showEmailConfirmDialog(email, username, password);
                } else {
                    showToast(tips);
                }
            }
        });
        mUserEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the email field contains text.
                mClearEdit.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        mClearEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserEmail.setText("");
            }
        });
        mUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String userEmail = mUserEmail.getText().toString();
                    // When focus moves to the user-name field and the typed email has no @, a
                    // fixed domain suffix is appended, so a bare name becomes a full address.
                    if (!TextUtils.isEmpty(userEmail) && !userEmail.contains("@")) {
                        mUserEmail.setText(userEmail + "@163.com");
                        mUserName.requestFocus();
                    }
                }
            }
        });
        mHidePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The initial value is always overwritten: checked gives visible-password text,
                // unchecked gives masked password text.
                int type = InputType.TYPE_CLASS_TEXT;
                if (isChecked) {
                    type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                mUserPassword.setInputType(type);
            }
        });
    }

    private void showEmailConfirmDialog(final String email, final String username, final String password) {
        String text = "邮箱用于账号登陆和密码找回,非常重要,请确认你填写的邮箱是否正确.\n\n" + email;
        // The trailing e-mail address is shown in bold red
        SpannableString messageStr = SpannableUtils.getSpannable(text, text.length() - email.length(), text.length(), Typeface.BOLD, Color.RED);
        // The negative button only closes the dialog; the request is sent only from the positive
        // button.
        new AlertDialog(getActivity()).builder().setTitle("确认邮箱").setMessage(messageStr).setNegativeButton("返回修改", null).setPositiveButton("正确继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAccount(email, username, password);
            }
        }).show();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Returns an error message for the first invalid field, or an empty string when all input is valid.
     */
    public static String validateRegisterInput(String email, String username, String password) {
        // Empty checks run in the order user name, password, email, so with all three empty the
        // user-name message is returned.
        if(TextUtils.isEmpty(username)){
            return "请输入用户名";
        } else if(TextUtils.isEmpty(password)){
            return "请输入密码";
        } else if(TextUtils.isEmpty(email)){
            return "请输入邮箱";
        }

        String inputTip = "请输入正确用户名";
        try {
            // The user name may contain only ASCII letters, digits, underscore, @ and dot; for
            // example tom_1 passes and tom-1 fails.
            Pattern p = Pattern.compile("[a-z0-9A-Z_@\\.]+");
            Matcher m = p.matcher(username);
            if (!m.matches()) {
                return inputTip;
            }
        } catch (Exception e) {
            return inputTip;
        }

        // Lengths of five characters or fewer are rejected, and six or more pass.
        if (password.length() < 6) {
            return "密码必须大于6位";
        }
        inputTip = "请输入正确邮箱";
        try {
            // The local part needs at least two characters, must start and end with a letter or
            // digit, and may use a single -, _, | or . between them; for example a.b passes while
            // a..b and a lone a fail. The address must end in one or more dotted domain labels
            // followed by at least two letters.
            Pattern p = Pattern.compile("^[a-z0-9A-Z]([-_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
            Matcher m = p.matcher(email);
            if (!m.matches()) {
                return inputTip;
            }
        } catch (Exception e) {
            return  inputTip;
        }
        return "";
    }

    final void registerAccount(final String email,final String username, final String password) {
        JsonObject json = new JsonObject();
        json.addProperty("email", email);
        json.addProperty("username", username);
        json.addProperty("password", password);
        json.addProperty("flag", 1);
        JVolleyUtils.getInstance().request("customer_register", json, new RequestCallBack<UserInfo>() {
            @Override
            public void onSuccess(final ResponseInfo<UserInfo> jsonResult) {
                try {
                    // An empty decrypted key is turned into an exception so the catch block
                    // reports the failure.
                    String decodeKey = Aes.decrypt(jsonResult.result.key, JVolleyUtils.AES_KEY, "");
                    if (!TextUtils.isEmpty(decodeKey)) {
                        SPUtil.put("DECODE_KEY", decodeKey);
                        JVolleyUtils.getInstance().decodeKey = decodeKey;
                        JVolleyUtils.getInstance().userId = jsonResult.result.uid;
                    } else {
                        throw new RuntimeException();
                    }

                    // A missing token is skipped, but a token that decrypts to empty fails
                    // registration in the same way as an empty key.
                    if (!TextUtils.isEmpty(jsonResult.responseEntity.token)) {
                        String token = Aes.decrypt(jsonResult.responseEntity.token, JVolleyUtils.AES_KEY, "");
                        if (!TextUtils.isEmpty(token)) {
                            SPUtil.put("USER_TOKEN", token);
                            JVolleyUtils.getInstance().userToken = token;
                        } else {
                            throw new RuntimeException();
                        }
                    }
                    // Profile fields are stored only after the key and token steps have succeeded.
                    SPUtil.put("set_user_id", jsonResult.result.uid);
                    SPUtil.put("set_user_name", jsonResult.result.username);
                    SPUtil.put("set_user_middle", jsonResult.result.icon);
                    SPUtil.put("set_user_email", jsonResult.result.email);
                    EmailRegisterFragment.this.showToast("注册成功");
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    ((BaseActivity) getActivity()).finish(false);
                } catch (Exception e) {
                    // Any exception in the success path, including a null result or key, ends here
                    // with a failure toast.
                    showToast("注册失败，请稍后重试");
                }
            }

            @Override
            public void onStart() {
                // The loading indicator covers the whole request: it is shown on start and hidden
                // in onFinish, whether or not the response came from cache.
                EmailRegisterFragment.this.showLoading();
            }

            @Override
            public void onFinish(boolean isCache) {
                EmailRegisterFragment.this.hideLoading();
            }
        });
    }
}
