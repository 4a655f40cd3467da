/*
 * Renders one row per ChartRisk category with its name, score as a percentage, grade and a
 * progress bar. getPercentageOfColor picks one of five colour bands. That colour is applied to the
 * grade card's background and, as a multiply filter, to the progress bar drawable. The bar's fill
 * comes from getScore rather than from the band value.
 */
package log.me.once.adapters;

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

import java.util.List;

import log.me.once.R;

import models.ChartRisk;

public class ChartRiskAdapter extends RecyclerView.Adapter<ChartRiskAdapter.MyViewHolder> {

    private List<ChartRisk> lstRiskList;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoriesName, yourScoreInPercent, yourScoreInGrades;
        CardView cvGrades;
        ProgressBar splashProgressBar;

        public MyViewHolder(View view) {
            super(view);
            this.txtCategoriesName = (TextView) view.findViewById(R.id.txtCategoriesName);
            this.yourScoreInPercent = (TextView) view.findViewById(R.id.yourScoreInPercent);
            this.yourScoreInGrades = (TextView) view.findViewById(R.id.yourScoreInGrades);
            this.cvGrades = view.findViewById(R.id.cvGrades);
            this.splashProgressBar = view.findViewById(R.id.splashProgressBar);

        }
    }


    /**
     * Keeps the given list and context; the context supplies the band colours when rows are bound.
     */
    public ChartRiskAdapter(Context context, List<ChartRisk> moviesList) {
        this.lstRiskList = moviesList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_chart_risk, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ChartRisk chartRisk = lstRiskList.get(position);
        holder.txtCategoriesName.setText(chartRisk.getName());
        // The score is shown with a percent sign appended, e.g. 72 becomes "72%".
        holder.yourScoreInPercent.setText(chartRisk.getScore() + "%");
        holder.yourScoreInGrades.setText(chartRisk.getGrade());
        // This drawable is tinted in place and set back on the bar in whichever band branch runs.
        Drawable bgDrawable = holder.splashProgressBar.getProgressDrawable();

        // Bands are [0,20) red, [20,40) orange, [40,60) yellow, [60,80) parrot and [80,100] green;
        // for example, 45 falls in the yellow band. A value below 0 or above 100 matches no
        // branch, so neither colour nor progress is set and a recycled holder keeps its earlier
        // ones.
        if (chartRisk.getPercentageOfColor() >= 0 && chartRisk.getPercentageOfColor() < 20) {
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.red_risk));
            // MULTIPLY scales the drawable's own pixels by the band colour, so transparent parts
            // of the drawable stay transparent.
            bgDrawable.setColorFilter(context.getResources().getColor(R.color.red_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(bgDrawable);
            holder.splashProgressBar.setProgress(chartRisk.getScore());
        } else if (chartRisk.getPercentageOfColor() >= 20 && chartRisk.getPercentageOfColor() < 40) {
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.orange_risk));
            bgDrawable.setColorFilter(context.getResources().getColor(R.color.orange_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(bgDrawable);
            holder.splashProgressBar.setProgress(chartRisk.getScore());
        } else if (chartRisk.getPercentageOfColor() >= 40 && chartRisk.getPercentageOfColor() < 60) {
            bgDrawable.setColorFilter(context.getResources().getColor(R.color.yellow_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(bgDrawable);
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.yellow_risk));
            holder.splashProgressBar.setProgress(chartRisk.getScore());
        } else if (chartRisk.getPercentageOfColor() >= 60 && chartRisk.getPercentageOfColor() < 80) {
            bgDrawable.setColorFilter(context.getResources().getColor(R.color.parrot_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(bgDrawable);
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.parrot_risk));
            holder.splashProgressBar.setProgress(chartRisk.getScore());
        } else if (chartRisk.getPercentageOfColor() >= 80 && chartRisk.getPercentageOfColor() <= 100) {
            bgDrawable.setColorFilter(context.getResources().getColor(R.color.green_risk), PorterDuff.Mode.MULTIPLY);
            holder.splashProgressBar.setProgressDrawable(bgDrawable);
            holder.cvGrades.setCardBackgroundColor(context.getResources().getColor(R.color.green_risk));
            holder.splashProgressBar.setProgress(chartRisk.getScore());
        }
    }

    @Override
    public int getItemCount() {
        return lstRiskList.size();
    }
}
