/*
 * Backs an FAQ list in which each row shows a question and, when its showAnswer flag is set, the
 * answer with a divider beneath it. Tapping the question flips that flag on the Question object
 * itself and refreshes the list. Because of this, the expanded state lives in the data rather than
 * the view, and it survives row recycling.
 */
package com.ralsavel.sdk.view.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavel.sdk.util.ResourceHelper;
import com.ralsavel.sdk.model.Question;

import java.util.List;

/**
 * FAQ Adapter
 */
public class QuestionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Shared with the caller; toggling showAnswer changes these same objects.
     */
    private List<Question> questions;
    private Context context;

    public QuestionAdapter(Context context, List<Question> questions) {
        this.inflater = LayoutInflater.from(context);
        this.questions = questions;
        this.context = context;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return getQuestion(position);
    }

    public Question getQuestion(int index) {
        return questions.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Declared final so the click listener below can capture this row's question.
        final Question question = getQuestion(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(ResourceHelper.getLayoutId(context, "cqsdk_faq_list_item"), null);
            viewHolder.askLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_ll_faq_ask"));
            viewHolder.answerLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_ll_faq_answer"));
            viewHolder.ask = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_tv_faq_ask"));
            viewHolder.answer = (TextView) convertView.findViewById(ResourceHelper.getViewId(context, "sdk_tv_faq_answer"));
            viewHolder.answerLine = convertView.findViewById(ResourceHelper.getViewId(context, "sdk_v_faq_line"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Text is set on every bind because a recycled view may still hold another question.
        viewHolder.ask.setText(question.title);
        viewHolder.answer.setText(question.answer);
        // 根据showAnswer是否显示答案
        if (question.showAnswer) {
            viewHolder.answerLayout.setVisibility(View.VISIBLE);
            viewHolder.answerLine.setVisibility(View.VISIBLE);
        } else {
            viewHolder.answerLayout.setVisibility(View.GONE);
            viewHolder.answerLine.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind, replacing the one tied to whatever question
        // this view showed before.
        viewHolder.askLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击问题。操作showAnswer
                question.showAnswer = !question.showAnswer;
                // 更新列表
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    final class ViewHolder {
        LinearLayout askLayout, answerLayout; // 问题、答案布局
        TextView ask; // 问题
        TextView answer; // 答案
        View answerLine; // 答案下面的分割线
    }


}
