/*
 * Collects only the export streams that share the smallest priority number seen, so a stream with
 * a lower getPriority() value replaces everything gathered so far. Both the accumulator and the
 * combiner keep each list to a single priority, read from element 0.
 */
package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class PriorityStreamCollector implements Collector<ExportStream, List<ExportStream>, List<ExportStream>> {

    @Override
    public Supplier<List<ExportStream>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<ExportStream>, ExportStream> accumulator() {
        return (list, t) -> {
            // The first stream always starts the list and sets the priority that later streams are
            // compared against.
            if (list.isEmpty()) {
                list.add(t);
            } else {
                // For example, t at priority 2 against a head at 5 gives -3, so the list is
                // cleared and t is kept alone.
                int comparison = t.getOptions().getPriority() - list.get(0).getOptions().getPriority();
                // An equal priority joins the list, while a positive comparison matches no branch,
                // so t is dropped.
                if (comparison == 0) {
                    list.add(t);
                } else if (comparison < 0){
                    list.clear();
                    list.add(t);
                }
            }
        };
    }

    @Override
    public BinaryOperator<List<ExportStream>> combiner() {
        return (list1, list2) -> {
            if (list1.isEmpty()) {
                return list2;
            }
            if (list2.isEmpty()) {
                return list1;
            }
            // Each partial list holds one priority, so comparing heads keeps the smaller number
            // and merges into list1 on a tie.
            int comparison = list1.get(0).getOptions().getPriority() - list2.get(0).getOptions().getPriority();
            if (comparison < 0) {
                return list1;
            } else if (comparison > 0){
                return list2;
            } else {
                list1.addAll(list2);
                return list1;
            }
        };
    }

    @Override
    public Function<List<ExportStream>, List<ExportStream>> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // IDENTITY_FINISH lets the stream return the accumulated list directly.
        return Sets.immutableEnumSet(Characteristics.IDENTITY_FINISH);
    }
}
