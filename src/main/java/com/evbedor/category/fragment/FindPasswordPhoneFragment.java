/*
 * Second step of password recovery. It reads the account, its type and an optional username from
 * the fragment arguments, shows where the code was sent, and posts the code with a new password to
 * customer_forgetpassword. A single 60-second TimeCount starts with the view and drives the resend
 * button's countdown text. When it finishes, it enables the button and attaches its listener. A
 * resend removes the listener, a successful resend restarts the timer, and the handled failures
 * give the listener back. The email and phone paths differ in request fields, in whether the
 * username row shows and in which send endpoint the resend calls. An exact success reply finishes
 * the hosting activity.
 */
package com.evbedor.category.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;
import com.evbedor.category.R;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;

import java.util.Locale;

public class FindPasswordPhoneFragment extends BaseFragment implements View.OnClickListener {
    @InjectView(R.id.user_name)
    TextView mUserName;
    @InjectView(R.id.email_desc)
    TextView mEmailDesc;
    @InjectView(R.id.phone_desc)
    TextView mPhoneDesc;
    @InjectView(R.id.security_code)
    EditText mSecurityCode;
    @InjectView(R.id.resend)
    TextView mResend;
    @InjectView(R.id.password)
    EditText mPassword;
    @InjectView(R.id.hide_password)
    CheckBox mHidePassword;
    @InjectView(R.id.submit)
    TextView mSubmit;

    /**
     * Holds the phone number, or the email address when findType is TYPE_EMAIL.
     */
    private String phoneNum;
    /**
     * Empty string, never null, when the two-argument newInstance built this fragment.
     */
    private String userName;
    private int findType;
    /**
     * HTML template whose two slots are the channel word and the account. onViewCreated overwrites
     * it with the filled-in text.
     */
    private String descFormat = "已发送%s验证码到<font color='#FF0000'>%s</font>";

    public static final String ARG_PHONE_NUM = "phone_num";
    public static final String ARG_USER_NAME = "user_name";
    public static final String ARG_FIND_TYPE = "find_type";

    /**
     * Stores all three values in the arguments bundle. onCreate reads them back, including when
     * the system re-creates the fragment.
     */
    public static Fragment newInstance(String phoneNum, int findType, String userName) {
        FindPasswordPhoneFragment fragment = new FindPasswordPhoneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUM, phoneNum);
        args.putString(ARG_USER_NAME, userName);
        args.putInt(ARG_FIND_TYPE, findType);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance(String phoneNum, int findType) {
        return newInstance(phoneNum, findType, "");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, findType stays 0 and matches neither type, so onViewCreated takes the
        // SMS branch.
        if (getArguments() != null) {
            phoneNum = getArguments().getString(ARG_PHONE_NUM);
            findType = getArguments().getInt(ARG_FIND_TYPE);
            userName = getArguments().getString(ARG_USER_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_password_phone, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For TYPE_EMAIL and account x, the description reads with '邮件' and x in red, and the
        // username row shows. Any other type uses '短信' and hides both the email description and
        // the username.
        if (findType == FindPasswordFirstFragment.TYPE_EMAIL) {
            descFormat = String.format(Locale.CHINA, descFormat, "邮件", phoneNum);
            mEmailDesc.setVisibility(View.VISIBLE);
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText("用户名：" + userName);
        } else {
            descFormat = String.format(Locale.CHINA, descFormat, "短信", phoneNum);
            mEmailDesc.setVisibility(View.GONE);
            mUserName.setVisibility(View.GONE);
        }
        mPhoneDesc.setText(Html.fromHtml(descFormat));
        mSubmit.setOnClickListener(this);
        // Resend starts with no listener and disabled. Only the timer's onFinish or the handled
        // failures in requestSmsCode and requestEmailCode bring it back.
        mResend.setOnClickListener(null);
        mResend.setEnabled(false);
        // Runs the countdown on first display. The resend button stays disabled with no listener
        // until onFinish, about 60 s later.
        countDownTimer.start();
        mHidePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text and unchecked masks it. Either way the
                // cursor is put back at the end of the text.
                if(isChecked) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPassword.setSelection(mPassword.getText().toString().length());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPassword.setSelection(mPassword.getText().toString().length());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled before ButterKnife.reset, so no later onTick or onFinish reaches the cleared
        // mResend.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        ButterKnife.reset(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mHidePassword) {

        } else if(v== mResend) {
            // Drops the listener before sending, so repeated taps do not send duplicate
            // requests while one is pending, and a failure can give it back.
            mResend.setOnClickListener(null);
            if (findType == FindPasswordFirstFragment.TYPE_EMAIL) {
                requestEmailCode(phoneNum);
            } else {
                requestSmsCode(phoneNum);
            }
        } else if(v == mSubmit) {
            // Checks run in order: code present, password present, password at least 6 characters
            // after trimming. The first failure shows a toast and sends nothing. For example, '
            // 12345 ' trims to 5 characters and is rejected.
            String securityCode = mSecurityCode.getText().toString().trim();
            String password = mPassword.getText().toString().trim();
            if (TextUtils.isEmpty(securityCode)) {
                showToast("验证码不能为空");
                return;
            } else if (TextUtils.isEmpty(password)) {
                showToast("密码不能为空");
                return;
            } else if (password.length() < 6) {
                showToast("密码不能小于六位");
                return;
            }
            if (findType == FindPasswordFirstFragment.TYPE_EMAIL) {
                resetPasswordByEmail(phoneNum, securityCode,password);
            } else {
                resetPasswordByMobile(phoneNum, securityCode, password);
            }
        }
    }

    /**
     * Email form: flag 1, with the email code and the chosen username. Only the exact success
     * string finishes the activity, and any other reply keeps the form open for another try.
     */
    private void resetPasswordByEmail(String email, String emailCode, String password) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("emailcode", emailCode);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("flag", 1);
        jsonObject.addProperty("username", userName);
        JVolleyUtils.getInstance().request("customer_forgetpassword", jsonObject, new RequestCallBack(){
            @Override
            public void onSuccess(String result) {
                if ("修改成功".equals(result)) {
                    showToast("密码修改成功，请登陆");
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Mobile form: flag 2, with the SMS code and no username. Only the exact success string
     * finishes the activity.
     */
    private void resetPasswordByMobile(String mobile, String mobilecode, String password) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile", mobile);
        jsonObject.addProperty("mobilecode", mobilecode);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("flag", 2);
        JVolleyUtils.getInstance().request("customer_forgetpassword", jsonObject, new RequestCallBack(){
            @Override
            public void onSuccess(String result) {
                if ("修改成功".equals(result)) {
                    showToast("密码修改成功，请登陆");
                    getActivity().finish();
                }
            }
        });
    }
    /**
     * A successful resend restarts the countdown, and the mResend null check skips that once the
     * view is destroyed. A failure first runs the base onFailure, then gives the button its
     * listener back and enables it.
     */
    private void requestEmailCode(String email) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("flag", "forget");
        JVolleyUtils.getInstance().request("customer_sendemailcode", jsonObject, new RequestCallBack() {
            @Override
            public void onSuccess(String result) {
                if ("发送成功，请查收邮件".equals(result)) {
                    showToast("验证码发送成功，请在30分钟内使用");
                    if (mResend != null) countDownTimer.start();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                if (mResend != null) {
                    mResend.setOnClickListener(FindPasswordPhoneFragment.this);
                    mResend.setEnabled(true);
                }
            }
        });
    }

    /**
     * Unlike the email path, success shows the phone number in the toast. Failure skips the base
     * onFailure and leaves the rules to the comment inside it.
     */
    private void requestSmsCode(String number) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile", number);
        jsonObject.addProperty("flag", "forget");
        JVolleyUtils.getInstance().request("customer_sendmsg", jsonObject, new RequestCallBack() {
            @Override
            public void onSuccess(String result) {

                if ("发送成功，请查收短信".equals(result)) {
                    showToast("已发送短信到:" +phoneNum);
                    if (mResend != null) countDownTimer.start();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // Failure codes -1 and 400 restore the resend button for a retry. Any other code
                // leaves it without a listener. After the view is gone there is nothing to restore.
                if (mResend == null) return;
                if (errCode == -1) {
                    mResend.setOnClickListener(FindPasswordPhoneFragment.this);
                    mResend.setEnabled(true);
                } else if (errCode == 400) {
                    mResend.setOnClickListener(FindPasswordPhoneFragment.this);
                    mResend.setEnabled(true);
                }
            }
        });
    }

    /**
     * One timer with a 60000 ms length and a 1000 ms step, created with the fragment. Each start()
     * from the view or from a resend runs the same object from the full 60 s.
     */
    TimeCount countDownTimer = new TimeCount(60000, 1000);

    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the label, the enabled state and this fragment as the click listener. It is
            // the only path back for a button locked in onViewCreated.
            mResend.setText("获取验证码");
            mResend.setEnabled(true);
            mResend.setOnClickListener(FindPasswordPhoneFragment.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, with the fraction dropped: 45,800 ms shows 45.
            mResend.setText("重新获取(" + millisUntilFinished / 1000 + ")");
        }
    }

}
