/*
 * Shows one looked-up word. newInstance stores the WordSearchEntity in the arguments Bundle so it
 * survives fragment recreation. onCreateView reads it back and fills the word, its bracketed
 * spelling and its meaning.
 */
package com.evbedor.category.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbedor.category.R;
import com.evbedor.category.entity.NewWordEntity;
import com.evbedor.category.entity.WordSearchEntity;

/**
 * 单词的拼写、音标和释义
 */
public class WordInfoFragment extends BaseFragment {

    public static WordInfoFragment newInstance(WordSearchEntity entity) {
        WordInfoFragment fragment = new WordInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("entity", entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_info, container, false);
        // Needs the arguments set by newInstance; a fragment created another way, or an entity
        // whose word is null, throws here.
        NewWordEntity word = ((WordSearchEntity) getArguments().getSerializable("entity")).word;
        ((TextView) view.findViewById(R.id.word_text)).setText(word.word);
        ((TextView) view.findViewById(R.id.spell_text)).setText("[" + word.spell + "]");
        ((TextView) view.findViewById(R.id.meaning_text)).setText(word.meaning);
        return view;
    }
}
