/*
 * Word lookup screen. A word comes from typing, the search key, a tapped history row or speech
 * recognition, and every path goes through search() into searchWord. With a connection it posts
 * the word to word_searchword and parses the reply with Gson. Without one it uses the offline
 * database when one exists. A found entry is saved to history and shown by swapping a
 * WordInfoFragment into the content view, and the next edit of the search box hides it again.
 * onCreate builds the recognizer and its dialog with initListener, and configureRecognizer sets
 * the recognizer's parameters on successful init and again before each dialog.
 */
package com.evbedor.category.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.evbedor.category.R;
import com.evbedor.category.adapter.MyBaseAdapter;
import com.evbedor.category.db.WordOfflineDbHelper;
import com.evbedor.category.db.WordSearchDbAdapter;
import com.evbedor.category.entity.NewWordEntity;
import com.evbedor.category.entity.WordSearchEntity;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FindWordFragment extends BaseFragment implements View.OnClickListener {

    ImageButton searchButton;
    ImageView speakButton;
    private View contentView;
    EditText searchEdit;
    ImageView clearButton;
    ListView historyList;
    private WordOfflineDbHelper offlineDbHelper;
    private SpeechRecognizer speechRecognizer;
    private RecognizerDialog recognizerDialog;
    WordSearchDbAdapter searchDbAdapter;
    WordHistoryAdapter historyAdapter;
    /**
     * Each result is parsed whatever isLast is. Non-empty text replaces the search box and starts
     * a search at once, and an empty parse changes nothing.
     */
    private RecognizerDialogListener recognizerListener = new RecognizerDialogListener() {
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String text = parseSpeechResult(results.getResultString());
            if (text != null && !"".equals(text)) {
                searchEdit.setText(text);
                search();
            }
        }

        @Override
        public void onError(SpeechError error) {

        }
    };
    /**
     * Shared by the recognizer and the dialog. A non-success code shows it in a toast, and success
     * applies the recognizer parameters.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != ErrorCode.SUCCESS) {
                showToast("初始化失败，错误码：" + code);
            } else {
                configureRecognizer();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_find_word, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before any view exists, so both are ready when the speak button is
        // tapped.
        speechRecognizer = SpeechRecognizer.createRecognizer(getActivity(), initListener);
        recognizerDialog = new RecognizerDialog(getActivity(), initListener);
        searchDbAdapter = WordSearchDbAdapter.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        offlineDbHelper = new WordOfflineDbHelper(getActivity());
        bindViews(view);
        // Read once per view creation. A null list leaves the history list with no adapter and no
        // row clicks.
        ArrayList<NewWordEntity> newWordEntities = searchDbAdapter.queryHistory();
        if (newWordEntities != null) {
            historyAdapter = new WordHistoryAdapter(getActivity(), newWordEntities);
            historyList.setAdapter(historyAdapter);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Refills the box with the stored word and searches again.
                    NewWordEntity entity = (NewWordEntity) historyAdapter.getItem(position);
                    searchEdit.setText(entity.word);
                    search();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must run before any search or edit, since search, showWordResult and the text watcher use
     * these fields.
     */
    public void bindViews(View parent) {
        searchButton = (ImageButton) parent.findViewById(R.id.dict_ib_search);
        speakButton = (ImageView) parent.findViewById(R.id.ib_speak);
        contentView = parent.findViewById(R.id.content);
        searchEdit = (EditText) parent.findViewById(R.id.find_edit);
        clearButton = (ImageView) parent.findViewById(R.id.clear_edit);
        historyList = (ListView) parent.findViewById(R.id.history_listView);
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while there is text. Every change, including setText
                // from code, also hides the last result.
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                contentView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            search();
        } else if (v == clearButton) {
            searchEdit.setText("");
        } else if (v == speakButton) {
            // Clearing the box also hides the old result through the text watcher. The parameters
            // are then reapplied before the dialog opens.
            searchEdit.setText("");
            configureRecognizer();
            recognizerDialog.setListener(recognizerListener);
            recognizerDialog.show();
            showToast(getString(R.string.text_begin));
        }
    }

    /**
     * Joins the first candidate 'w' of each 'ws' entry, then removes every full stop. For example,
     * entries 'hello' and '.' give 'hello'. On a parse error the stack trace is logged and the
     * text joined so far is returned.
     */
    public static String parseSpeechResult(String json) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject object = new JSONObject(tokener);
            JSONArray words = object.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONObject w = words.getJSONObject(i);
                JSONArray cw = w.getJSONArray("cw");
                JSONObject cw2 = cw.getJSONObject(0);
                sb.append(cw2.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = sb.toString();
        return result.replaceAll("\\.", "");
    }

    public void configureRecognizer() {
        // Clears earlier parameters with a null 'params'. It then asks for cloud recognition of US
        // English with JSON results, which parseSpeechResult reads, and saves the audio under
        // external storage.
        speechRecognizer.setParameter("params", null);
        speechRecognizer.setParameter("engine_type", "cloud");
        speechRecognizer.setParameter("result_type", "json");
        speechRecognizer.setParameter("language", "en_us");
        speechRecognizer.setParameter("vad_bos", "4000");
        speechRecognizer.setParameter("vad_eos", "1000");
        speechRecognizer.setParameter("asr_ptt", "1");
        String path = Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm";
        speechRecognizer.setParameter("asr_audio_path", path);
    }

    /**
     * Common entry for the search button, the search key, history taps and speech results.
     */
    final void search() {
        String word = searchEdit.getText().toString().trim();
        // The empty check runs on the trimmed text, so input of only spaces gets the message too.
        if (TextUtils.isEmpty(word)) {
            showToast("请输入要搜索的单词");
        } else {
            searchWord(word);
        }
    }

    private void searchWord(String word) {
        // Only a type of 0 uses the offline database, and only when hasDatabase is true. A word
        // missing there shows the same toast as having no database.
        int available = NetworkUtils.getNetworkType(getActivity());
        if (available == 0) {
            if (offlineDbHelper.hasDatabase()) {
                // Offline results fill only entity.word, which is all showWordResult reads.
                WordSearchEntity entity = new WordSearchEntity();
                NewWordEntity wordEntity = offlineDbHelper.queryWord(word);
                if (wordEntity == null) {
                    showToast("无网络连接");
                } else {
                    entity.word = wordEntity;
                    showWordResult(entity);
                }
            } else {
                showToast("无网络连接");
            }
        } else {
            // Loading shows only on the network path, and the callback's onFinish hides it.
            showLoading();
            JsonObject object = new JsonObject();
            object.addProperty("word", word);
            JVolleyUtils.getInstance().request("word_searchword", object, new RequestCallBack() {
                @Override
                public void onSuccess(String result) {
                    // A body that Gson maps to null, such as an empty string, reaches the
                    // no-result toast in showWordResult.
                    WordSearchEntity entity = new Gson().fromJson(result, WordSearchEntity.class);
                    showWordResult(entity);
                }

                @Override
                public void onFinish(boolean isCache) {
                    hideLoading();
                }
            });
        }
    }

    private void showWordResult(WordSearchEntity entity) {
        if (entity == null) {
            showToast("很抱歉,没有查询到结果");
        } else {
            try {
                // History is written before the result is shown. Any exception here, including a
                // null entity.word, is logged and reported as no result.
                searchDbAdapter.insertHistory(entity.word.word, entity.word.meaning);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replacing into R.id.content keeps a single result fragment there. contentView is
                // made visible once the transaction is committed.
                transaction.replace(R.id.content, WordInfoFragment.newInstance(entity));
                transaction.commit();
                contentView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                showToast("很抱歉,没有查询到结果");
            }
        }
    }

    /**
     * Fills item_word_history rows with each entry's word and meaning, looking views up through
     * ViewHolder.get.
     */
    public class WordHistoryAdapter extends MyBaseAdapter<NewWordEntity> {

        public WordHistoryAdapter(@NonNull Context context, ArrayList<NewWordEntity> dataSource) {
            super(context, dataSource);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_word_history;
        }

        @Override
        protected void bindView(View v, final NewWordEntity item, int position) {
            TextView textWord = (TextView) ViewHolder.get(v, R.id.text_word);
            TextView textDesc = (TextView) ViewHolder.get(v, R.id.text_desc);
            ImageView clear = (ImageView) ViewHolder.get(v, R.id.clear);
            textWord.setText(item.word);
            textDesc.setText(item.meaning);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), "delete:" + item.word, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
