/*
 * Shows a full-width popup anchored to the bottom edge for a single word. The caller builds it
 * with create(), may set cancel behaviour, then calls show(word), which resets the view, opens the
 * dialog and starts a lookup. The lookup tries the local new-word book, then the offline
 * dictionary, then a server request, and each hit ends in displayEntry. displayEntry fills in
 * spelling and meaning only when the result matches the word currently shown. The add/remove
 * button saves or deletes the shown word in the new-word book, and its label is always redrawn
 * from the book's current contents.
 */
package com.evbedor.category.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;
import com.evbedor.category.R;
import com.evbedor.category.activity.WordDetailActivity;
import com.evbedor.category.db.NewWordDbAdapter;
import com.evbedor.category.db.WordOfflineDbHelper;
import com.evbedor.category.entity.NewWordEntity;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.kekeutils.ResponseInfo;
import com.evbedor.category.manager.PlayWordManager;
import com.evbedor.category.utils.SPUtil;
import com.evbedor.category.utils.ToastUtils;

/**
 * Serves as the click listener for the four bound views. Every injected field below is null until
 * create() runs, so show(), displayWord() and the setters need create() to have run first.
 */
public class ExtractWordDialog implements View.OnClickListener {

    @InjectView(R.id.ll_close)
    RelativeLayout mLlClose;
    @InjectView(R.id.tv_meaning)
    TextView mTvMeaning;
    @InjectView(R.id.ll_explain)
    RelativeLayout mLlExplain;
    @InjectView(R.id.plus_minus)
    TextView mPlusMinus;
    @InjectView(R.id.ll_plus_minus)
    RelativeLayout mLlPlusMinus;
    @InjectView(R.id.tv_word)
    TextView mTvWord;
    @InjectView(R.id.pop_loding)
    ProgressBar mPopLoding;
    @InjectView(R.id.tv_spell)
    TextView mTvSpell;
    @InjectView(R.id.play_word)
    ImageView mPlayWord;

    private Context context;
    private Dialog dialog;
    private DisplayMetrics displayMetrics;
    /**
     * Last entry that displayEntry accepted; the add branch of onClick saves this object to the
     * new-word book.
     */
    private NewWordEntity currentEntry;
    /**
     * Word passed to show(); displayEntry compares each incoming result against it, ignoring case.
     */
    private String word;
    /**
     * Tracks newWordDb.contains for the shown word and drives both the lookup order and the
     * add/remove label.
     */
    private boolean inNewWordBook;
    private boolean offlineDbReady;
    private boolean offlineEnabled;
    private WordOfflineDbHelper offlineDb;
    private NewWordDbAdapter newWordDb ;

    public ExtractWordDialog(Context context) {
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        newWordDb = NewWordDbAdapter.getInstance(context);
        offlineDb = new WordOfflineDbHelper(context);
        // Read once here and copied into offlineEnabled on each show(), so a database that appears
        // later is not seen by this instance.
        offlineDbReady = offlineDb.hasDatabase();
    }

    public ExtractWordDialog create() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_extract_word, null);
        // Minimum width equal to the screen width, together with bottom-left gravity and zero x/y
        // offsets below, makes the sheet span the bottom of the screen.
        view.setMinimumWidth(displayMetrics.widthPixels);
        // Injection must come before bindClickListeners, which calls methods on the injected
        // views.
        ButterKnife.inject(this, view);
        bindClickListeners();
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM|Gravity.LEFT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        window.setAttributes(lp);
        return this;
    }

    private void bindClickListeners() {
        mLlPlusMinus.setOnClickListener(this);
        mLlClose.setOnClickListener(this);
        mLlExplain.setOnClickListener(this);
        mPlayWord.setOnClickListener(this);
    }

    public ExtractWordDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ExtractWordDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    public void show(String word) {
        this.word = word;
        displayWord(word);
        dialog.show();
        // The lookup starts after dialog.show() because displayEntry dismisses on a null result
        // only while the dialog is showing.
        offlineEnabled = offlineDbReady;
        lookupWord(word);
        // The autoplay preference defaults to false when it has never been set.
        if (SPUtil.get("setting_autu_play_dict", false)) {
            PlayWordManager.play(word);
        }
    }

    public void displayWord(String word) {
        mTvWord.setText(word);
        mTvMeaning.setText("");
        mTvSpell.setText("");
        mPopLoding.setVisibility(View.VISIBLE);
        // Checked before the lookup so lookupWord knows whether to try the new-word book first.
        inNewWordBook = newWordDb.contains(word);
        updateAddRemoveButton();
    }

    /**
     * Looks the word up in the new-word book first, then in the offline dictionary,
     * and finally asks the server.
     */
    private void lookupWord(String word) {
        // A null find or an exception falls through to the next source rather than ending the
        // lookup.
        if (inNewWordBook) {
            try {
                NewWordEntity entity = newWordDb.find(word);
                if (entity != null) {
                    displayEntry(entity);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(offlineEnabled){
            try {
                // The offline dictionary is queried in lower case, so Apple is looked up as apple.
                NewWordEntity entry = offlineDb.queryWord(word.toLowerCase());
                if(entry != null){
                    displayEntry(entry);
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Reached only when both local sources miss, throw or are skipped; the result arrives
        // later through the callback.
        requestWordFromServer(word);
    }

    private void requestWordFromServer(String word) {
        JsonObject json = new JsonObject();
        json.addProperty("word", word);
        JVolleyUtils.getInstance().request("word_movesearch", json, new RequestCallBack<NewWordEntity>() {
            @Override
            public void onSuccess(final ResponseInfo<NewWordEntity> jsonResult) {
                // The callback can arrive after another word has been shown; the word check in
                // displayEntry discards such late results.
                displayEntry(jsonResult.result);
            }
        });
    }

    private void displayEntry(NewWordEntity entry) {
        // A null entry means no record was found. The dialog is closed and a toast is shown, or
        // nothing happens if the dialog is already hidden.
        if (entry == null) {
            if(dialog != null && dialog.isShowing()){
                try{
                    dialog.dismiss();
                    ToastUtils.show(R.drawable.tips_cry,"该单词没有记录"  );
                }catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }
            return;
        }
        // Ignore results that arrive for a word other than the one currently shown
        if (word != null && word.equalsIgnoreCase(entry.word)) {
            currentEntry = entry;
            mTvSpell.setText(entry.spell);
            mTvMeaning.setText(entry.meaning);
            mPopLoding.setVisibility(View.GONE);
            // Membership is checked again using the entry's own word, which may differ in case
            // from the word that was shown.
            inNewWordBook = newWordDb.contains(entry.word);
            updateAddRemoveButton();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }


    @Override
    public void onClick(View v) {
        if (v == mPlayWord) {
            PlayWordManager.play(word);
        } else if (v == mLlExplain) {
            Intent intent = new Intent(context, WordDetailActivity.class);
            intent.putExtra("word", word);
            context.startActivity(intent);
        } else if (v == mLlPlusMinus) {
            // The remove branch deletes the word and the add branch saves currentEntry. After any
            // branch the label is rebuilt from newWordDb.contains(word), not from the branch taken.
            if (inNewWordBook) {
                newWordDb.delete(word);
                ToastUtils.show(R.drawable.tips_success,"删除生词成功" );
            } else if(currentEntry != null){
                prepareNewWord();
                newWordDb.save(currentEntry);
                ToastUtils.show(R.drawable.tips_success,"添加生词成功" );
            } else if (mPopLoding.getVisibility() == View.VISIBLE){
                ToastUtils.show(R.drawable.tips_smile,"正在缓冲别急" );
            }
            inNewWordBook = newWordDb.contains(word);
            updateAddRemoveButton();
        } else if (v == mLlClose) {
            dismiss();
        }
    }


    /**
     * Sets the update time and first character before saving; currentEntry must be non-null, which
     * onClick checks.
     */
    private void prepareNewWord(){
        currentEntry.setUpdateTime();
        currentEntry.setFirstChar();
    }

    private void updateAddRemoveButton() {
        if (inNewWordBook) {
            mPlusMinus.setText("删除生词");
            mPlusMinus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ew_pop_minus_selector, 0, 0, 0);
        } else {
            mPlusMinus.setText("添加生词");
            mPlusMinus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ew_pop_plus_selector, 0, 0, 0);
        }
    }

}
