/*
 * Registers a new account by phone number. The screen collects a user name, password, phone number
 * and SMS code, checks them locally, requests the code and then submits the registration through
 * the JVolleyUtils singleton. The send-code control is disabled by removing its click listener. It
 * is enabled again either when the code request fails or when the 60-second TimeCount finishes. A
 * successful registration response carries the session key, token and profile, which are stored
 * and copied into JVolleyUtils and KekeApplication before MainActivity is started and the host
 * activity is finished.
 */
package com.evbedor.category.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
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
import com.evbedor.category.BaseActivity;
import com.evbedor.category.KekeApplication;
import com.evbedor.category.MainActivity;
import com.evbedor.category.R;
import com.evbedor.category.entity.UserInfo;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.kekeutils.ResponseInfo;
import com.evbedor.category.kekeutils.UltimateError;
import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.SPUtil;

import java.util.regex.Pattern;

public class PhoneRegisterFragment extends BaseFragment implements View.OnClickListener {

    @InjectView(R.id.user_name)
    EditText mUserName;
    @InjectView(R.id.user_password)
    EditText mUserPassword;
    @InjectView(R.id.hide_password)
    CheckBox mHidePassword;
    @InjectView(R.id.user_phone)
    EditText mUserPhone;
    @InjectView(R.id.check_num)
    EditText mCheckNum;
    @InjectView(R.id.send_num)
    TextView mSendNum;
    @InjectView(R.id.register_next)
    TextView mRegisterNext;

    /**
     * Holds the running countdown so that a new one can cancel it and onDestroyView can stop it.
     * It stays null until a code has been sent successfully.
     */
    TimeCount timeCount = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_register, container, false);
        // Binds the @InjectView fields. They are null before this runs and again after
        // ButterKnife.reset in onDestroyView, which is why the network callbacks check mSendNum
        // for null.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRegisterNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mUserName.getText().toString().trim();
                String password = mUserPassword.getText().toString().trim();
                String mobile = mUserPhone.getText().toString().trim();
                String checkNum = mCheckNum.getText().toString().trim();

                // An empty result means every check passed; otherwise it is the single tip to
                // show, so only one problem is reported per tap.
                String error = validateRegisterInput(mobile, username, password, checkNum);
                if(TextUtils.isEmpty(error)) {
                    register(mobile, username, password, checkNum);
                } else {
                    showToast(error);
                }
            }
        });

        mHidePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {//显示明文密码
                    mUserPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {//隐藏密码
                    mUserPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        mSendNum.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String phone = mUserPhone.getText().toString().trim();
        // Accepts any non-empty 11-character string here; the all-digits rule is applied only at
        // submit time by validateRegisterInput.
        if(!TextUtils.isEmpty(phone) && phone.length() ==11) {
            // Removing the listener blocks repeated taps while a request is in flight. The error
            // path of sendVerifyCode or TimeCount.onFinish attaches it again.
            mSendNum.setOnClickListener(null);
            sendVerifyCode(phone);
        } else {
            showToast("请输入正确的手机号");
        }
    }

    /**
     * Checks in a fixed order: empty user name, password, phone and code, then the user name
     * pattern, the password length and the phone pattern. It returns the first failing tip, or an
     * empty string when all pass. For example, "tom", "12345", "12345678901", "1234" fails only on
     * length and returns the password tip; with "123456" it returns "".
     */
    public static String validateRegisterInput(String mobile, String username, String password, String checkNum) {
        String tip = "";

        if (TextUtils.isEmpty(username)) {
            tip = "请输入用户名";
        } else if (TextUtils.isEmpty(password)) {
            tip = "请输入密码";
        } else if (TextUtils.isEmpty(mobile)) {
            tip = "请输入手机号";
        } else if (TextUtils.isEmpty(checkNum)) {
            tip = "请输入验证码";
        } else {

            // The tip is set before each check, so an early return or a caught exception reports
            // that field.
            tip = "请输入正确用户名";
            try {
                // Names of 1 to 20 characters pass when they are made of ASCII letters, digits,
                // underscores or CJK ideographs in the range U+4E00 to U+9FA5.
                boolean usernameState = Pattern
                        .compile("^[a-zA-Z\\d\\u4e00-\\u9fa5_]{1,20}$")
                        .matcher(username).matches();
                if(!usernameState)return tip;
            } catch (Exception e) {return tip;}

            tip = "密码必须大于6位";
            // Six characters is the shortest accepted password.
            if(password.length() < 6)return tip;

            tip = "请输入正确手机号码";
            try {
                boolean mobileState = Pattern
                        .compile("^[\\d]{11}$")
                        .matcher(mobile).matches();
                // Only an exact match of 11 digits clears the tip; anything else returns the phone
                // tip.
                if(mobileState) tip = "";
            } catch (Exception e) {}
        }
        return tip;

    }

    /**
     * 获取验证码
     * @param mobile
     */
    private void sendVerifyCode(String mobile) {
        // customer_sendmsg is one of the method names whose JSON parameters
        // JVolleyUtils.encryptParams encrypts before sending. These fields therefore leave the
        // device as a single encrypted string.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile", mobile);
        jsonObject.addProperty("flag", "register");
        jsonObject.addProperty("isnew", 1);
        JVolleyUtils.getInstance().request("customer_sendmsg", jsonObject, new RequestCallBack<UserInfo>() {

            @Override
            protected void onErrorInfo(UltimateError error) {
                super.onErrorInfo(error);
                // Re-enables sending only while the view still exists, because the response can
                // arrive after onDestroyView has reset the fields.
                if(mSendNum != null) mSendNum.setOnClickListener(PhoneRegisterFragment.this);
                showToast("获取验证码失败，请稍后重试");
            }

            @Override
            protected void onResponseInfo(ResponseInfo<UserInfo> info) {
                super.onResponseInfo(info);
                // Cancels any earlier countdown so that two timers never write to the same label.
                if(timeCount != null)  timeCount.cancel();
                // 60000 ms in total with a 1000 ms tick gives about sixty label updates before
                // onFinish.
                timeCount = new TimeCount(60000, 1000);
                if(mSendNum != null) timeCount.start(); //界面已销毁时不倒计时
                showToast("获取验证码成功，请注意查收");
            }
        });
    }

    /**
     * A countdown tied to the fragment's views. onTick and onFinish use mSendNum without a null
     * check, so it must be cancelled before the views are reset.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mSendNum.setText("获取验证码");
            mSendNum.setEnabled(true);
            // Attaching the fragment as listener again is what makes the control usable after the
            // wait.
            mSendNum.setOnClickListener(PhoneRegisterFragment.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left; for example, 59400 ms displays 59.
            mSendNum.setText(String.format("重新获取(%d)", millisUntilFinished / 1000));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling before ButterKnife.reset stops a pending tick from touching views that are
        // about to become null.
        if(timeCount != null) timeCount.cancel();
        ButterKnife.reset(this);
    }

    /**
     * Sends the validated fields with flag 2 to customer_register, whose parameters JVolleyUtils
     * encrypts because of that method name. A response goes to handleRegisterResponse; a transport
     * or server error only shows the failure toast.
     */
    final void register(String mobile, String username, String password, String mobilecode) {
        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);
        params.addProperty("username", username);
        params.addProperty("password", password);
        params.addProperty("mobilecode", mobilecode);
        params.addProperty("flag", 2);

        JVolleyUtils.getInstance().request("customer_register", params, new RequestCallBack<UserInfo>() {

            @Override
            protected void onResponseInfo(ResponseInfo<UserInfo> info) {
                super.onResponseInfo(info);
                handleRegisterResponse(info);
            }

            @Override
            protected void onErrorInfo(UltimateError ultimateError) {
                super.onErrorInfo(ultimateError);
                showToast("注册失败，请稍后重试");
            }
        });
    }


    /**
     * Any exception, including an empty decryption result or a missing field, is caught and shows
     * the failure toast. Values already written before the failure stay written.
     */
    private void handleRegisterResponse(ResponseInfo<UserInfo> info) {
        try {
            // The session key arrives encrypted under JVolleyUtils.AES_KEY; an empty result is
            // turned into an exception so that registration counts as failed.
            String decodeKey = Aes.decrypt(info.result.key, JVolleyUtils.AES_KEY, "");
            if(TextUtils.isEmpty(decodeKey))  throw new RuntimeException();
            SPUtil.put(JVolleyUtils.SP_KEY_DECODE_KEY, decodeKey);
            // Updating the singleton lets the next requests sign with the new key and carry the
            // new user id without reading preferences again.
            JVolleyUtils.getInstance().decodeKey = decodeKey;
            JVolleyUtils.getInstance().userId = info.result.uid;

            // The token is optional. When it is absent, whatever token was stored before stays in
            // place.
            if(!TextUtils.isEmpty(info.responseEntity.token)) {
                String token = Aes.decrypt(info.responseEntity.token, JVolleyUtils.AES_KEY, "");
                if(TextUtils.isEmpty(token))  throw new RuntimeException();
                SPUtil.put(JVolleyUtils.SP_KEY_USER_TOKEN, token);
                JVolleyUtils.getInstance().userToken = token;
            }

            // set_user_id is the same preference key the JVolleyUtils constructor reads to restore
            // userId on the next start.
            SPUtil.put("set_user_id", info.result.uid);
            SPUtil.put("set_user_name", info.result.username);
            SPUtil.put("set_user_middle", info.result.icon);
            SPUtil.put("set_user_email", info.result.email);
            SPUtil.put("set_user_phone", info.result.mobile);
            SPUtil.put("user_is_password", info.result.ispassword);
            KekeApplication.getInstance().userId = info.result.uid;
            showToast("注册成功");
            // MainActivity is started before the host activity is finished through BaseActivity's
            // finish(false).
            startActivity(new Intent(getActivity(), MainActivity.class));
            ((BaseActivity)getActivity()).finish(false);
        } catch (Exception e) {
            showToast("注册失败，请稍后重试");
        }
    }

}
