package com.log.me.once.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.log.me.once.R;
import com.log.me.once.adapters.ChartRiskAdapter;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.models.ChartRisk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The risk chart in detail, opened by tapping the dashboard chart. It grades the vault on this
 * device: strong passwords, passwords used by one login only, logins with one-time codes, and the
 * profile completeness the server reports.
 */
public class RiskyChartDialog extends DialogFragment {
    /**
     * A password counts as strong from this length with at least three kinds of characters (lower
     * case, upper case, digits, others).
     */
    static final int STRONG_LENGTH = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.risky_chart_dialog, container, false);
        RecyclerView riskList = view.findViewById(R.id.risky_chart_list);
        riskList.setLayoutManager(new LinearLayoutManager(getActivity()));
        riskList.setAdapter(new ChartRiskAdapter(getActivity(), getRisks()));
        view.findViewById(R.id.risky_chart_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Only sites with a password count as logins. Without any, the login rows are left out rather
     * than graded as 0%.
     */
    List<ChartRisk> getRisks() {
        List<ChartRisk> risks = new ArrayList<>();
        if (Config.user == null)
            return risks;
        List<String> passwords = new ArrayList<>();
        Map<String, Integer> uses = new HashMap<>();
        int strong = 0, withTotp = 0;
        if (Config.user.sites != null) {
            for (Site site : Config.user.sites) {
                if (site.login == null || site.login.inputs == null)
                    continue;
                String password = site.decrypt(site.login.inputs.getPassword(), "");
                if (password.isEmpty())
                    continue;
                passwords.add(password);
                uses.put(password, uses.containsKey(password) ? uses.get(password) + 1 : 1);
                if (isStrong(password))
                    strong++;
                if (!site.decrypt(site.login.inputs.getTotp(), "").isEmpty())
                    withTotp++;
            }
        }
        if (!passwords.isEmpty()) {
            int unique = 0;
            for (String password : passwords) {
                if (uses.get(password) == 1)
                    unique++;
            }
            risks.add(risk(getString(R.string.risky_chart_strong), strong, passwords.size()));
            risks.add(risk(getString(R.string.risky_chart_unique), unique, passwords.size()));
            risks.add(risk(getString(R.string.risky_chart_totp), withTotp, passwords.size()));
        }
        risks.add(risk(getString(R.string.risky_chart_profile), Config.user.getProfileCompleteness(), 100));
        return risks;
    }

    static boolean isStrong(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c))
                lower = true;
            else if (Character.isUpperCase(c))
                upper = true;
            else if (Character.isDigit(c))
                digit = true;
            else
                other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return password.length() >= STRONG_LENGTH && kinds >= 3;
    }

    /**
     * The score is the share in whole percent, rounded down; the exact share picks the colour, and
     * the grade follows the same bands: A from 80%, B from 60%, C from 40%, D from 20%, else F.
     */
    static ChartRisk risk(String name, int count, int total) {
        double percentage = 100.0 * count / total;
        String grade = percentage >= 80 ? "A" : percentage >= 60 ? "B" : percentage >= 40 ? "C" : percentage >= 20 ? "D" : "F";
        return new ChartRisk(name, (int) percentage, grade, percentage);
    }
}
