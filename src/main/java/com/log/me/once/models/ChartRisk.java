package com.log.me.once.models;

/**
 * One category of the password risk chart: its score in whole percent, the letter grade for it,
 * and the exact percentage that picks the colour band.
 */
public class ChartRisk {
    String name;
    int score;
    String grade;
    double percentageOfColor;

    public ChartRisk(String name, int score, String grade, double percentageOfColor) {
        this.name = name;
        this.score = score;
        this.grade = grade;
        this.percentageOfColor = percentageOfColor;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public String getGrade() {
        return grade;
    }

    public double getPercentageOfColor() {
        return percentageOfColor;
    }
}
