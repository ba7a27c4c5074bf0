package com.dorteza.animex.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.dorteza.animex.android.gp2.R;

/**
 * The frequently asked questions, each followed by its answer.
 */
public class CommonQuestions extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_questions);
        setTitle(getString(R.string.common_questions));

        String[] questions = getResources().getStringArray(R.array.common_questions);
        String[] answers = getResources().getStringArray(R.array.common_answers);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < questions.length; i++)
            text.append(questions[i]).append('\n').append(answers[i]).append("\n\n");
        ((TextView) findViewById(R.id.activity_common_questions_text)).setText(text.toString().trim());
    }
}
