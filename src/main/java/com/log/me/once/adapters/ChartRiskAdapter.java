/*
 * Shows one item_dialog_chart_risk row per ChartRisk, with category name, score as a percentage
 * and grade. onBindViewHolder picks one of five colours from 20-point bands of the model's
 * percentage-of-color value. It applies that colour to both the grade card and the progress bar's
 * drawable, while the bar's fill comes from the score. The list is held by reference and its size
 * drives getItemCount.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.log.me.once.R;
import com.log.me.once.models.ChartRisk;

import java.util.List;

public class ChartRiskAdapter extends RecyclerView.Adapter<ChartRiskAdapter.MyViewHolder> {
    private List<ChartRisk> lstRiskList;
    private Context context;

    public ChartRiskAdapter(Context context,List<ChartRisk> riskList) {
        lstRiskList = riskList;
        this.context=context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoriesName, yourScoreInPercent,yourScoreInGrades;
        CardView cvGrades;
        ProgressBar splashProgressBar;

        public MyViewHolder(View view) {
            super(view);
            txtCategoriesName = view.findViewById(R.id.txtCategoriesName);
            yourScoreInPercent = view.findViewById(R.id.yourScoreInPercent);
            yourScoreInGrades = view.findViewById(R.id.yourScoreInGrades);
            cvGrades = view.findViewById(R.id.cvGrades);
            splashProgressBar = view.findViewById(R.id.splashProgressBar);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_chart_risk, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ChartRisk model = lstRiskList.get(position);
        holder.txtCategoriesName.setText(model.getName());
        // The score is shown with a percent sign; e.g. 72 becomes "72%".
        holder.yourScoreInPercent.setText(model.getScore()+"%");
        holder.yourScoreInGrades.setText(model.getGrade());

        // The bar's current drawable is tinted and set back on every bind. MULTIPLY combines the
        // risk colour with the drawable's own colours.
        Drawable progressDrawable = holder.splashProgressBar.getProgressDrawable();
        // Bands: [0,20) red, [20,40) orange, [40,60) yellow, [60,80) parrot, [80,100] green; e.g.
        // 45.5 gives yellow. A value below 0, above 100 or NaN matches no branch. Such a row keeps
        // the colours and progress a recycled holder already had.
        if(model.getPercentageOfColor() >= 00.00 && model.getPercentageOfColor() < 20.00){

            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.red_risk));
            progressDrawable.setColorFilter(context.getResources().getColor(R.color.red_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(progressDrawable);
            // Progress uses the score, not the colour value, so the two can differ. For example,
            // score 90 with colour value 10 gives a nearly full red bar.
            holder.splashProgressBar.setProgress(model.getScore());

        }else if(model.getPercentageOfColor() >= 20.00 && model.getPercentageOfColor() < 40.00){

            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.orange_risk));
            progressDrawable.setColorFilter(context.getResources().getColor(R.color.orange_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(progressDrawable);
            holder.splashProgressBar.setProgress(model.getScore());

        }else if(model.getPercentageOfColor() >= 40.00 && model.getPercentageOfColor() < 60.00){

            progressDrawable.setColorFilter(context.getResources().getColor(R.color.yellow_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(progressDrawable);
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.yellow_risk));
            holder.splashProgressBar.setProgress(model.getScore());

        }else if(model.getPercentageOfColor() >= 60.00 && model.getPercentageOfColor() < 80.00){

            progressDrawable.setColorFilter(context.getResources().getColor(R.color.parrot_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(progressDrawable);
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.parrot_risk));
            holder.splashProgressBar.setProgress(model.getScore());

        }else if(model.getPercentageOfColor() >= 80.00 && model.getPercentageOfColor() <= 100){

            progressDrawable.setColorFilter(context.getResources().getColor(R.color.green_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(progressDrawable);
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.green_risk));
            holder.splashProgressBar.setProgress(model.getScore());
        }
    }

    @Override
    public int getItemCount() {
        return lstRiskList.size();
    }
}
