package com.solrelio.weblink.driverdistraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The restriction rules of one application (or the defaults), per driver restriction level. A rule
 * applies to a widget when its widget type is 0 or the widget's type and its screen and widget ids
 * are empty or the widget's; the more it names, the higher it scores.
 */
public class ApplicationRules {
    private static final int SCORE_APPLIES = 1;
    private static final int SCORE_WIDGET_TYPE = 1;
    private static final int SCORE_SCREEN_ID = 2;
    private static final int SCORE_WIDGET_ID = 4;

    private final Map<Integer, List<RestrictionRule>> m_rules = new HashMap<Integer, List<RestrictionRule>>();

    /**
     * A rule together with how well it matched.
     */
    public static class RestrictionRuleMatch {
        private final RestrictionRule m_rule;
        private final int m_score;

        RestrictionRuleMatch(RestrictionRule rule, int score) {
            m_rule = rule;
            m_score = score;
        }

        public RestrictionRule getMatchingRule() {
            return m_rule;
        }

        public int getMatchingScore() {
            return m_score;
        }
    }

    public void addRule(int restrictionLevel, RestrictionRule rule) {
        List<RestrictionRule> rules = m_rules.get(restrictionLevel);
        if (rules == null) {
            rules = new ArrayList<RestrictionRule>();
            m_rules.put(restrictionLevel, rules);
        }
        rules.add(rule);
    }

    /**
     * The highest-scoring rule of the level that applies to the widget (the first added wins a
     * tie), or null when none applies.
     */
    public RestrictionRuleMatch findBestRestrictionRuleMatch(int restrictionLevel, String screenId,
                                                             int widgetType, String widgetId) {
        List<RestrictionRule> rules = m_rules.get(restrictionLevel);
        RestrictionRuleMatch best = null;
        if (rules == null) {
            return null;
        }
        for (RestrictionRule rule : rules) {
            if (!rule.isMatchingWidget(widgetType)) {
                continue;
            }
            int score = SCORE_APPLIES;
            if (rule.getWidgetType() != 0) {
                score += SCORE_WIDGET_TYPE;
            }
            if (isSet(rule.getScreenId())) {
                if (!rule.isMatchingScreen(screenId)) {
                    continue;
                }
                score += SCORE_SCREEN_ID;
            }
            if (isSet(rule.getWidgetId())) {
                if (!rule.isMatchingWidget(widgetId)) {
                    continue;
                }
                score += SCORE_WIDGET_ID;
            }
            if (best == null || score > best.getMatchingScore()) {
                best = new RestrictionRuleMatch(rule, score);
            }
        }
        return best;
    }

    private static boolean isSet(String id) {
        return id != null && !id.isEmpty();
    }
}
