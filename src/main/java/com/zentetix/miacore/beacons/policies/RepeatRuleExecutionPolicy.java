/*
 * Decides whether an action is due again. It reads a repeat_rule, made of a unit type and a count,
 * from the event's schedule and turns it into milliseconds. It then checks that the Long stored
 * under the action id, plus that interval, is not later than the current time. The type and value
 * are kept in fields that are set only when present and are never reset. A call whose rule lacks
 * them therefore reuses whatever an earlier call on the same instance stored.
 */
package com.zentetix.miacore.beacons.policies;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.objectstore.ObjectStore;

public class RepeatRuleExecutionPolicy extends BaseExecutionPolicy {

    private String repeat_type;
    private short repeat_value;

    @Override
    public boolean isRunnable(String action_id, ObjectStore objectStore, Event event) {

        if (((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .containsKey("repeat_rule")
                && ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("repeat_rule") != null
                && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("repeat_rule")).containsKey("type")
                && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("repeat_rule")).get("type") != null) {
            repeat_type = ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                    .get("repeat_rule")).get("type").toString();
        }

        // Like the check above, this line tolerates a missing repeat_rule.
        if (((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("repeat_rule") != null
                && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("repeat_rule")).containsKey("value")
                && ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                .get("repeat_rule")).get("value") != null) {
            // A number that prints like 5.0 has its ".0" suffix removed before it is parsed as a
            // short. A value outside the short range, or with any other fraction, throws
            // NumberFormatException.
            repeat_value = Short.parseShort(
                    ((LinkedTreeMap) ((LinkedTreeMap) event.getAction().getActionArgs().get("schedule"))
                            .get("repeat_rule")).get("value").toString().replace(".0",""));
        }

        // With no recognised type the interval is 0, so the check reduces to the stored value
        // being at or before now. For example, type i, value 5 and stored value T make the action
        // runnable from T + 300000 ms.
        return (objectStore.get(action_id, Long.class) + getMillisFromRepeatRule() <= System.currentTimeMillis());
    }

    /**
     * A month counts as 30 days and a year as 365, and the 1000L literal keeps every product in
     * long arithmetic. An unknown letter, a null type or a negative value leaves the result at 0.
     * For d with value 2: 2 × 1000 × 60 × 60 × 24 = 172800000.
     */
    private long getMillisFromRepeatRule() {

        long convertedValue = 0;

        if ((repeat_type != null) && (repeat_value >= 0)) {
            if (repeat_type.equalsIgnoreCase("s")) { // SECONDS
                convertedValue = (repeat_value * 1000L);
            } else if (repeat_type.equalsIgnoreCase("i")) { // MINUTES
                convertedValue = (repeat_value * 1000L * 60);
            } else if (repeat_type.equalsIgnoreCase("h")) { // HOURS
                convertedValue = (repeat_value * 1000L * 60 * 60);
            } else if (repeat_type.equalsIgnoreCase("d")) { // DAYS
                convertedValue = (repeat_value * 1000L * 60 * 60 * 24);
            } else if (repeat_type.equalsIgnoreCase("w")) { // WEEKS
                convertedValue = (repeat_value * 1000L * 60 * 60 * 24 * 7);
            } else if (repeat_type.equalsIgnoreCase("m")) { // MONTHS
                convertedValue = (repeat_value * 1000L * 60 * 60 * 24 * 30);
            } else if (repeat_type.equalsIgnoreCase("y")) { // YEARS
                convertedValue = (repeat_value * 1000L * 60 * 60 * 24 * 365);
            }
        }

        return convertedValue;
    }

}
