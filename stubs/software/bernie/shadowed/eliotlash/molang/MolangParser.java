// Stand-in for the Molang library: a small recursive-descent parser that turns Molang expressions into values.
package software.bernie.shadowed.eliotlash.molang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import software.bernie.shadowed.eliotlash.mclib.math.IValue;

/**
 * Parses Molang expressions. Variables are read when a value is computed, so a later setValue
 * changes expressions already parsed. Names are case-insensitive; "q." means "query." and "v."
 * means "variable."; unknown names read 0. Trigonometry works in degrees.
 *
 * Precedence, lowest first: ?: , ||, &&, == !=, < <= > >=, + -, * /, unary - + !.
 */
public class MolangParser {
    private static final Random RANDOM = new Random();

    private final Map<String, double[]> variables = new HashMap<>();

    /** A number gives a constant, a boolean 1 or 0, a string its expression. */
    public IValue parseJson(JsonElement json) {
        if (json == null || !json.isJsonPrimitive()) {
            throw new IllegalArgumentException("Not a Molang value: " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            double value = primitive.getAsBoolean() ? 1 : 0;
            return () -> value;
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            return () -> value;
        }
        return parseExpression(primitive.getAsString());
    }

    /** A syntax error gives IllegalArgumentException. */
    public IValue parseExpression(String expression) {
        // Only a single expression is parsed here, so a semicolon, an assignment with = or a
        // return keyword is a syntax error, whereas the library's parser also accepts
        // multi-statement Molang with variable assignments and return; its errors also come as its
        // own checked MolangException rather than IllegalArgumentException.
        return new Parser(expression).parseAll();
    }

    public void setValue(String name, double value) {
        variable(name)[0] = value;
    }

    private double[] variable(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("q.")) {
            key = "query." + key.substring(2);
        } else if (key.startsWith("v.")) {
            key = "variable." + key.substring(2);
        }
        return variables.computeIfAbsent(key, k -> new double[1]);
    }

    private static boolean truth(double value) {
        return value != 0;
    }

    private final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        IValue parseAll() {
            IValue value = ternary();
            skipSpace();
            if (pos != text.length()) {
                throw error("Unexpected '" + text.charAt(pos) + "'");
            }
            return value;
        }

        private IValue ternary() {
            IValue condition = or();
            if (!accept("?")) {
                return condition;
            }
            IValue then = ternary();
            expect(":");
            IValue otherwise = ternary();
            return () -> truth(condition.get()) ? then.get() : otherwise.get();
        }

        private IValue or() {
            IValue left = and();
            while (accept("||")) {
                IValue a = left;
                IValue b = and();
                left = () -> truth(a.get()) || truth(b.get()) ? 1 : 0;
            }
            return left;
        }

        private IValue and() {
            IValue left = equality();
            while (accept("&&")) {
                IValue a = left;
                IValue b = equality();
                left = () -> truth(a.get()) && truth(b.get()) ? 1 : 0;
            }
            return left;
        }

        private IValue equality() {
            IValue left = relational();
            while (true) {
                IValue a = left;
                if (accept("==")) {
                    IValue b = relational();
                    left = () -> a.get() == b.get() ? 1 : 0;
                } else if (accept("!=")) {
                    IValue b = relational();
                    left = () -> a.get() != b.get() ? 1 : 0;
                } else {
                    return left;
                }
            }
        }

        private IValue relational() {
            IValue left = additive();
            while (true) {
                IValue a = left;
                if (accept("<=")) {
                    IValue b = additive();
                    left = () -> a.get() <= b.get() ? 1 : 0;
                } else if (accept(">=")) {
                    IValue b = additive();
                    left = () -> a.get() >= b.get() ? 1 : 0;
                } else if (accept("<")) {
                    IValue b = additive();
                    left = () -> a.get() < b.get() ? 1 : 0;
                } else if (accept(">")) {
                    IValue b = additive();
                    left = () -> a.get() > b.get() ? 1 : 0;
                } else {
                    return left;
                }
            }
        }

        private IValue additive() {
            IValue left = multiplicative();
            while (true) {
                IValue a = left;
                if (accept("+")) {
                    IValue b = multiplicative();
                    left = () -> a.get() + b.get();
                } else if (accept("-")) {
                    IValue b = multiplicative();
                    left = () -> a.get() - b.get();
                } else {
                    return left;
                }
            }
        }

        private IValue multiplicative() {
            IValue left = unary();
            while (true) {
                IValue a = left;
                if (accept("*")) {
                    IValue b = unary();
                    left = () -> a.get() * b.get();
                } else if (accept("/")) {
                    IValue b = unary();
                    left = () -> a.get() / b.get();
                } else {
                    return left;
                }
            }
        }

        private IValue unary() {
            if (accept("-")) {
                IValue a = unary();
                return () -> -a.get();
            }
            if (accept("+")) {
                return unary();
            }
            if (peek("!") && !peek("!=")) {
                pos++;
                IValue a = unary();
                return () -> truth(a.get()) ? 0 : 1;
            }
            return primary();
        }

        private IValue primary() {
            skipSpace();
            if (accept("(")) {
                IValue inner = ternary();
                expect(")");
                return inner;
            }
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                return number();
            }
            if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
                String name = identifier();
                if (accept("(")) {
                    List<IValue> args = new ArrayList<>();
                    if (!accept(")")) {
                        do {
                            args.add(ternary());
                        } while (accept(","));
                        expect(")");
                    }
                    return function(name, args);
                }
                if (name.equals("math.pi")) {
                    return () -> Math.PI;
                }
                double[] cell = variable(name);
                return () -> cell[0];
            }
            throw error(pos < text.length() ? "Unexpected '" + text.charAt(pos) + "'" : "Unexpected end");
        }

        private IValue number() {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                double value = Double.parseDouble(text.substring(start, pos));
                return () -> value;
            } catch (NumberFormatException e) {
                throw error("Bad number '" + text.substring(start, pos) + "'");
            }
        }

        private String identifier() {
            int start = pos;
            while (pos < text.length()
                    && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            return text.substring(start, pos).toLowerCase(Locale.ROOT);
        }

        private IValue function(String name, List<IValue> args) {
            switch (name) {
                case "math.sin":
                    arity(name, args, 1);
                    return () -> Math.sin(Math.toRadians(args.get(0).get()));
                case "math.cos":
                    arity(name, args, 1);
                    return () -> Math.cos(Math.toRadians(args.get(0).get()));
                case "math.abs":
                    arity(name, args, 1);
                    return () -> Math.abs(args.get(0).get());
                case "math.floor":
                    arity(name, args, 1);
                    return () -> Math.floor(args.get(0).get());
                case "math.ceil":
                    arity(name, args, 1);
                    return () -> Math.ceil(args.get(0).get());
                case "math.round":
                    arity(name, args, 1);
                    return () -> Math.round(args.get(0).get());
                case "math.trunc":
                    arity(name, args, 1);
                    return () -> (long) args.get(0).get();
                case "math.sqrt":
                    arity(name, args, 1);
                    return () -> Math.sqrt(args.get(0).get());
                case "math.exp":
                    arity(name, args, 1);
                    return () -> Math.exp(args.get(0).get());
                case "math.ln":
                    arity(name, args, 1);
                    return () -> Math.log(args.get(0).get());
                case "math.pow":
                    arity(name, args, 2);
                    return () -> Math.pow(args.get(0).get(), args.get(1).get());
                case "math.mod":
                    arity(name, args, 2);
                    return () -> args.get(0).get() % args.get(1).get();
                case "math.min":
                    arity(name, args, 2);
                    return () -> Math.min(args.get(0).get(), args.get(1).get());
                case "math.max":
                    arity(name, args, 2);
                    return () -> Math.max(args.get(0).get(), args.get(1).get());
                case "math.clamp":
                    arity(name, args, 3);
                    return () -> Math.max(args.get(1).get(), Math.min(args.get(2).get(), args.get(0).get()));
                case "math.lerp":
                    arity(name, args, 3);
                    return () -> {
                        double a = args.get(0).get();
                        return a + (args.get(1).get() - a) * args.get(2).get();
                    };
                case "math.random":
                    arity(name, args, 2);
                    return () -> {
                        double low = args.get(0).get();
                        return low + RANDOM.nextDouble() * (args.get(1).get() - low);
                    };
                case "math.random_integer":
                    arity(name, args, 2);
                    return () -> {
                        long low = Math.round(args.get(0).get());
                        long high = Math.round(args.get(1).get());
                        return high <= low ? low : low + (long) (RANDOM.nextDouble() * (high - low + 1));
                    };
                case "math.pi":
                    arity(name, args, 0);
                    return () -> Math.PI;
                default:
                    throw error("Unknown function " + name);
            }
        }

        private void arity(String name, List<IValue> args, int count) {
            if (args.size() != count) {
                throw error(name + " takes " + count + " arguments, not " + args.size());
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(String token) {
            skipSpace();
            return text.startsWith(token, pos);
        }

        private boolean accept(String token) {
            if (peek(token)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error("Expected '" + token + "'");
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos + " in \"" + text + "\"");
        }
    }
}
