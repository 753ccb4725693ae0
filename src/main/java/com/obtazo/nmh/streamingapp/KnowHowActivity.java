/*
 * Turns two string resource arrays into an expandable list, with each question as a group row
 * whose only child row is its answer. Both row kinds store their text under one map key, which the
 * adapter maps onto text views.
 */
package com.obtazo.nmh.streamingapp;

import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own FAQ, shown when the know-how app is not installed: questions that open to their
 * answers.
 */
public class KnowHowActivity extends HelperActivity {

    /**
     * The adapter reads this one key from group and child maps alike.
     */
    private static final String KEY_TEXT = "text";

    @Override
    protected void setupViews() {
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_knowhow);

        String[] questions = getResources().getStringArray(R.array.knowhow_questions);
        String[] answers = getResources().getStringArray(R.array.knowhow_answers);
        // Questions and answers pair up by index; a question without an answer is left out.
        int count = Math.min(questions.length, answers.length);
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        // For example, 5 questions and 4 answers give 4 groups, and the fifth question is not
        // shown.
        for (int i = 0; i < count; i++) {
            groups.add(Collections.singletonMap(KEY_TEXT, questions[i]));
            Map<String, String> answer = new HashMap<>();
            answer.put(KEY_TEXT, answers[i]);
            // Each group's child list has exactly one entry, so expanding a question shows a
            // single answer row.
            children.add(Collections.singletonList(answer));
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.knowhow_list);
        listView.setAdapter(new SimpleExpandableListAdapter(this,
                groups, android.R.layout.simple_expandable_list_item_1,
                new String[]{KEY_TEXT}, new int[]{android.R.id.text1},
                children, R.layout.knowhow_answer_item,
                new String[]{KEY_TEXT}, new int[]{R.id.knowhow_answer}));
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // This runs after super.setupToolbar(), so this title replaces any title set there.
        getSupportActionBar().setTitle(R.string.common_faqs);
    }
}
