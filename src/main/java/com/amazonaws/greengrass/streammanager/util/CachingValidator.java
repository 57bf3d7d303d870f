/*
 * Validates an object graph through reflection. The public validate walks each object's fields and
 * gathers violation texts with their paths into one list, then joins them. checksOf builds the
 * check functions for a class on first use and keeps them in a shared map, so later validations of
 * that class skip reflection on annotations. checkFor turns one annotation into a function that
 * returns null when the value passes. It throws at build time when the annotation cannot apply to
 * the field's type.
 */
package com.amazonaws.greengrass.streammanager.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.PatternSyntaxException;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;

/**
 * Checks the constraint annotations {@link NotNull}, {@link Size}, {@link Pattern}, {@link Min} and {@link Max} on
 * the fields of an object, and of the model objects it holds, directly or in lists. The checks of each class are
 * worked out once and kept.
 */
public class CachingValidator {
    /**
     * The validator enters only objects whose class name starts with this prefix, so the JDK
     * types, Lombok or Jackson values are never walked into.
     */
    private static final String MODEL_PACKAGE = "com.amazonaws.greengrass.streammanager.";
    private static final Set<Class<?>> INTEGRAL_TYPES = Set.of(Long.class, Integer.class, Short.class, Byte.class,
            long.class, int.class, short.class, byte.class);

    /**
     * Shared by all calls on this validator. A list is put here only after it is fully built and
     * is never changed afterwards.
     */
    private final Map<Class<?>, List<FieldChecks>> checksByClass = new ConcurrentHashMap<>();

    /**
     * Validates the object.
     *
     * @param object the object to check
     * @return the violations, each naming its field path (as "definition.name"), or empty if there is none
     * @throws BadValidationAnnotation if a constraint on a field of the object cannot be applied
     */
    public Optional<String> validate(Object object) throws BadValidationAnnotation {
        final List<String> violations = new ArrayList<>();
        validate(object, "", violations);
        // Violations are joined with "; ", for example "requestId must not be null;
        // definition.name must not be null".
        return violations.isEmpty() ? Optional.empty() : Optional.of(String.join("; ", violations));
    }

    private void validate(Object object, String path, List<String> violations) throws BadValidationAnnotation {
        // Collections are checked before the null test, and each element gets an index in its
        // path. A top-level list yields paths like "[0].name", and a field list yields
        // "messages[2].payload". Arrays and maps are not walked.
        if (object instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) object) {
                validate(element, path + "[" + index++ + "]", violations);
            }
            return;
        }
        // This ends the descent for null, for enums, whose class names may carry the prefix, and
        // for any class outside the prefix, including arrays, whose class names begin with "[".
        if (object == null || object.getClass().isEnum() || !object.getClass().getName().startsWith(MODEL_PACKAGE)) {
            return;
        }
        for (FieldChecks fieldChecks : checksOf(object.getClass())) {
            // Top-level fields have no prefix. A nested field joins with a dot, so name inside
            // definition becomes "definition.name".
            final String fieldPath = path.isEmpty() ? fieldChecks.field.getName() : path + "." + fieldChecks.field.getName();
            final Object value;
            try {
                value = fieldChecks.field.get(object);
            } catch (IllegalAccessException e) {
                throw new BadValidationAnnotation("Cannot read " + fieldPath + ": " + e.getMessage());
            }
            // Every check on the field runs and each failure is recorded, so one field can add
            // several violations, for example both a size and a pattern failure.
            for (Function<Object, String> check : fieldChecks.checks) {
                final String violation = check.apply(value);
                if (violation != null) {
                    violations.add(fieldPath + " " + violation);
                }
            }
            // The descent into the value runs even when the field itself failed, so nested
            // violations still appear beside the parent's.
            validate(value, fieldPath, violations);
        }
    }

    /**
     * Builds the checks for a class once and then serves them from the map. An unsupported
     * annotation throws before anything is put, so that class is tried again on the next call.
     */
    private List<FieldChecks> checksOf(Class<?> type) throws BadValidationAnnotation {
        List<FieldChecks> checks = checksByClass.get(type);
        if (checks == null) {
            checks = new ArrayList<>();
            // Only fields declared by this class are covered; fields inherited from a superclass
            // get no checks and are not walked.
            for (Field field : type.getDeclaredFields()) {
                // Static and synthetic fields are not instance data of the model, so they are
                // neither checked nor walked.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // Needed because the model fields are private. field.get at the read step would
                // otherwise throw IllegalAccessException.
                field.setAccessible(true);
                final List<Function<Object, String>> fieldChecks = new ArrayList<>();
                for (Annotation annotation : field.getAnnotations()) {
                    final Function<Object, String> check = checkFor(annotation, field);
                    if (check != null) {
                        fieldChecks.add(check);
                    }
                }
                // A field with no constraints is still listed, so validate still walks into its
                // value.
                checks.add(new FieldChecks(field, fieldChecks));
            }
            checksByClass.put(type, checks);
        }
        return checks;
    }

    /**
     * The check of one constraint, or null for an annotation that is not a constraint. Each check gives the violation
     * text, or null when the value passes; null values pass every constraint but NotNull.
     */
    private static Function<Object, String> checkFor(Annotation annotation, Field field) throws BadValidationAnnotation {
        // getAnnotations returns only annotations kept at run time, so annotations visible only to
        // the compiler never reach this method.
        final Class<?> type = field.getType();
        if (annotation instanceof NotNull) {
            return value -> value == null ? "must not be null" : null;
        }
        if (annotation instanceof Size) {
            final Size size = (Size) annotation;
            // The type test uses the declared field type. For example, @Size on a Long field
            // throws here, while a String, a collection, a map or an array is accepted.
            if (!CharSequence.class.isAssignableFrom(type) && !Collection.class.isAssignableFrom(type)
                    && !Map.class.isAssignableFrom(type) && !type.isArray()) {
                throw badAnnotation(annotation, field);
            }
            return value -> {
                if (value == null) {
                    return null;
                }
                // The length is measured by the kind of the value at run time: characters for
                // text, element count for collections and maps, and Array.getLength for arrays.
                final int length = value instanceof CharSequence ? ((CharSequence) value).length()
                        : value instanceof Collection ? ((Collection<?>) value).size()
                        : value instanceof Map ? ((Map<?, ?>) value).size() : Array.getLength(value);
                // Both bounds are inclusive. With @Size(min = 1, max = 3), "" and "abcd" fail and
                // "abc" passes.
                return length < size.min() || length > size.max()
                        ? String.format("size must be between %d and %d", size.min(), size.max()) : null;
            };
        }
        if (annotation instanceof Pattern) {
            final String regexp = ((Pattern) annotation).regexp();
            if (!CharSequence.class.isAssignableFrom(type)) {
                throw badAnnotation(annotation, field);
            }
            final java.util.regex.Pattern pattern;
            try {
                // The pattern is compiled once, when the check is built, and then reused for every
                // value. A bad regexp fails at build time rather than at validation time.
                pattern = java.util.regex.Pattern.compile(regexp);
            } catch (PatternSyntaxException e) {
                throw new BadValidationAnnotation("Bad pattern on " + field + ": " + e.getMessage());
            }
            // matches() requires the whole text to fit the pattern, so a match found only in part
            // of the text still fails.
            return value -> value == null || pattern.matcher((CharSequence) value).matches()
                    ? null : String.format("must match \"%s\"", regexp);
        }
        if (annotation instanceof Min || annotation instanceof Max) {
            // Only integral types are accepted, so @Min on a Double or a String field throws here.
            if (!INTEGRAL_TYPES.contains(type)) {
                throw badAnnotation(annotation, field);
            }
            final boolean isMin = annotation instanceof Min;
            final long bound = isMin ? ((Min) annotation).value() : ((Max) annotation).value();
            return value -> {
                if (value == null) {
                    return null;
                }
                // longValue widens every accepted type without loss. With @Min(1), a value of 0
                // gives "must be greater than or equal to 1".
                final long number = ((Number) value).longValue();
                if (isMin ? number < bound : number > bound) {
                    return String.format("must be %s than or equal to %d", isMin ? "greater" : "less", bound);
                }
                return null;
            };
        }
        // Any other annotation from the javax.validation.constraints package fails at build time
        // rather than being skipped without a report.
        if (annotation.annotationType().getPackageName().equals(NotNull.class.getPackageName())) {
            throw new BadValidationAnnotation("Unsupported constraint " + annotation + " on " + field);
        }
        // Annotations from other packages are not constraints, so the field gets no check from
        // them.
        return null;
    }

    private static BadValidationAnnotation badAnnotation(Annotation annotation, Field field) {
        return new BadValidationAnnotation(String.format("@%s does not apply to %s",
                annotation.annotationType().getSimpleName(), field));
    }

    /**
     * Pairs a field with its ready-built checks. Both fields are final, so an instance in the map
     * never changes.
     */
    @AllArgsConstructor
    private static final class FieldChecks {
        private final Field field;
        private final List<Function<Object, String>> checks;
    }
}
