/*
 * Rewrites newer JavaScript syntax into older forms by editing the text directly. Classes become
 * constructor functions with prototype assignments, and object literal shorthands and methods
 * become `key: value` pairs. Default and rest parameters of `function` forms become statements at
 * the top of the body, and, when enabled, spread becomes `concat`, `apply` or helper calls.
 * transform runs the passes in a fixed order, each taking and returning the whole text, and the
 * class and object passes emit `function(...)` heads whose parameters the function pass then
 * rewrites. A construct that cannot be handled records an error diagnostic and keeps its text.
 */
package com.quanelix.kubeloader.scripts.modernjs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 弱目标语法降级器。所有扫描都基于 JsLexical.codeMask 区分“代码”和“文本”。
 */
final class ModernJSTransformer {
    /**
     * Start of the rest-parameter statement; `.call(arguments, n)` copies the arguments from
     * position n onward into a real array.
     */
    private static final String SLICE = "Array.prototype.slice";

    /**
     * Collects the errors of every pass run by this instance; transform hands the list to its
     * TransformResult.
     */
    private final List<TransformDiagnostic> diagnostics = new ArrayList<>();
    /**
     * When false, transformSpread is skipped and convertObject returns null for any literal
     * containing `...`, so such a literal also keeps its shorthands.
     */
    private final boolean spreadEnabled;
    /**
     * Suffix for the `__super` parameter names of derived classes; it grows by one per derived
     * class, so the first gets `__super0` and the next `__super1`.
     */
    private int temporaryIndex;
    /**
     * Set by convertObject when an object spread becomes a `__klAssign` call; tells transform to
     * prepend that helper.
     */
    private boolean needsAssign;
    /**
     * Set when `new C(...args)` is rewritten to a `__klConstruct` call.
     */
    private boolean needsConstruct;
    /**
     * Set when a spread call's receiver contains a call and is routed through `__klInvoke`.
     */
    private boolean needsInvoke;

    ModernJSTransformer(boolean spreadEnabled) {
        this.spreadEnabled = spreadEnabled;
    }

    /**
     * Spread runs last because by then the function pass has turned the `...r` of rewritten
     * `function` heads into `arguments` slices, so those heads are gone before call spreads are
     * searched.
     */
    TransformResult transform(String source) {
        String transformed = transformClasses(source);
        transformed = transformObjectLiterals(transformed);
        transformed = transformFunctions(transformed);
        if (spreadEnabled) {
            transformed = transformSpread(transformed);
        }

        // Helpers are function declarations placed before the rewritten code, one per line, each
        // only when a pass asked for it; they are added after the passes ran, so they are not
        // rewritten themselves.
        StringBuilder helpers = new StringBuilder();
        if (needsAssign) {
            // Copies the own enumerable string-keyed properties of each later argument onto the
            // first, skipping null and undefined sources, and returns the first; the object pass
            // calls it as `__klAssign({}, ...)`, so a fresh object is built.
            helpers.append("function __klAssign(target) { for (var i = 1; i < arguments.length; i++) { var source = arguments[i];"
                + " if (source != null) { for (var key in source) { if (Object.prototype.hasOwnProperty.call(source, key)) target[key] = source[key]; } } }"
                + " return target; }\n");
        }
        if (needsConstruct) {
            // Acts like `new` with an argument array: it creates an object inheriting from
            // `Ctor.prototype`, runs Ctor on it, and returns Ctor's result only when that is a
            // non-null object or function, otherwise the new object.
            helpers.append("function __klConstruct(Ctor, args) { var instance = Object.create(Ctor.prototype);"
                + " var value = Ctor.apply(instance, args); return value != null && (typeof value === 'object' || typeof value === 'function') ? value : instance; }\n");
        }
        if (needsInvoke) {
            // The receiver is evaluated once by the caller, then used as `this`.
            helpers.append("function __klInvoke(receiver, key, args) { return receiver[key].apply(receiver, args); }\n");
        }
        if (!helpers.isEmpty()) {
            transformed = helpers + transformed;
        }
        return new TransformResult(transformed, diagnostics);
    }

    /**
     * Copies the source through, replacing each convertible `class Name [extends Expr] { ... }`
     * with its conversion. copiedTo marks how far the source has been copied, so a class that
     * fails to parse or convert stays in the gap and is copied unchanged.
     */
    private String transformClasses(String source) {
        boolean[] code = JsLexical.codeMask(source);
        StringBuilder output = new StringBuilder();
        int copiedTo = 0;
        for (int index = 0; index < source.length(); index++) {
            if (!JsLexical.keywordAt(source, code, index, "class")) continue;
            int nameStart = JsLexical.skipTrivia(source, index + "class".length());
            int nameEnd = JsLexical.identifierEnd(source, nameStart);
            // A class without a name, as in `class {}`, is passed over and kept as written.
            if (nameEnd == nameStart) continue;
            String className = source.substring(nameStart, nameEnd);
            int afterName = JsLexical.skipTrivia(source, nameEnd);
            String parent = null;
            int bodyOpen;
            // The heritage expression runs up to the first `{` outside parentheses and brackets,
            // so in `extends mix(A, {x: 1}) {` the parent is `mix(A, {x: 1})`.
            if (JsLexical.keywordAt(source, code, afterName, "extends")) {
                int parentStart = JsLexical.skipTrivia(source, afterName + "extends".length());
                bodyOpen = findClassOpen(source, code, parentStart);
                if (bodyOpen < 0) {
                    diagnostic(index, "无法定位 class " + className + " 的 extends 表达式结尾");
                    continue;
                }
                parent = source.substring(parentStart, bodyOpen).trim();
            } else if (afterName < source.length() && source.charAt(afterName) == '{') {
                bodyOpen = afterName;
            } else {
                diagnostic(index, "无法识别 class " + className + " 的声明头");
                continue;
            }
            int bodyClose = JsLexical.matching(source, code, bodyOpen);
            if (bodyClose < 0) {
                diagnostic(index, "class " + className + " 缺少结束大括号");
                continue;
            }

            // The body text excludes both braces; index, the position of `class`, serves as the
            // offset for diagnostics.
            Conversion conversion = convertClass(className, parent, source.substring(bodyOpen + 1, bodyClose), index);
            // An unconvertible class is skipped whole: moving index to its closing brace keeps the
            // scan from entering it, and its text is copied later with the rest.
            if (conversion == null) {
                index = bodyClose;
                continue;
            }
            // A class in an expression, such as `var A = class B {}`, becomes a call that returns it.
            boolean expression = JsLexical.skipTrivia(source, 0) < index && looksLikeObjectLiteral(source, code, index);
            output.append(source, copiedTo, index)
                .append(expression ? "(function() {\n" + conversion.code + "\nreturn " + className + ";\n})()" : conversion.code);
            // Scanning resumes after the class, so the converted body is not scanned again in this
            // pass.
            copiedTo = bodyClose + 1;
            index = bodyClose;
        }
        // Copies the tail after the last converted class, or the whole source if none was
        // converted.
        output.append(source, copiedTo, source.length());
        return output.toString();
    }

    /**
     * Braces are not counted, so the body brace is found as soon as the heritage expression's
     * parentheses and brackets have closed; returns -1 if there is none.
     */
    private int findClassOpen(String source, boolean[] code, int start) {
        int parentheses = 0;
        int squares = 0;
        for (int index = start; index < source.length(); index++) {
            if (!code[index]) continue;
            switch (source.charAt(index)) {
                case '(' -> parentheses++;
                case ')' -> parentheses--;
                case '[' -> squares++;
                case ']' -> squares--;
                case '{' -> {
                    if (parentheses == 0 && squares == 0) return index;
                }
                default -> { }
            }
        }
        return -1;
    }

    /**
     * Builds the replacement text for one class, or returns null after a diagnostic. Getters and
     * setters sharing a name and staticness merge into one descriptor, in first-seen order, and a
     * second getter or setter for the same name replaces the first. A derived class is wrapped in
     * a function that receives the parent expression as `__superN`, so the parent is evaluated
     * once and every rewritten `super` refers to that parameter.
     */
    private Conversion convertClass(String className, String parent, String body, int offset) {
        List<Member> members = parseMembers(body, offset);
        // null means parseMembers has already recorded the reason.
        if (members == null) return null;

        Member constructor = null;
        List<Member> fields = new ArrayList<>();
        List<Member> methods = new ArrayList<>();
        Map<String, Accessors> accessorMap = new LinkedHashMap<>();
        for (Member member : members) {
            switch (member.kind) {
                case CONSTRUCTOR -> {
                    // Only one non-static `constructor` is allowed; parseMembers turns a static
                    // one into an ordinary method.
                    if (constructor != null) {
                        diagnostic(offset, "class " + className + " 含有多个 constructor");
                        return null;
                    }
                    constructor = member;
                }
                case FIELD -> fields.add(member);
                case METHOD -> methods.add(member);
                case GETTER, SETTER -> {
                    // For example, `get x` and `static set x` land in separate entries,
                    // `instance:x` and `static:x`.
                    String key = (member.isStatic ? "static:" : "instance:") + member.name;
                    Accessors accessors = accessorMap.computeIfAbsent(key, ignored -> new Accessors(member.name, member.isStatic));
                    if (member.kind == Kind.GETTER) accessors.getter = member;
                    else accessors.setter = member;
                }
            }
        }

        String parentVariable = parent == null ? null : "__super" + temporaryIndex++;
        StringBuilder result = new StringBuilder();
        // A derived class opens `var Name = (function(__superN) {` and indents its members two
        // spaces inside it; a base class is emitted at the outer level as a function declaration.
        if (parent != null) {
            result.append("var ").append(className).append(" = (function(").append(parentVariable).append(") {\n");
        }
        String methodIndent = parent == null ? "" : "  ";

        // A class without a constructor gets an empty parameter list and body.
        String constructorParameters = constructor == null ? "" : constructor.params;
        String constructorBody = constructor == null ? "" : constructor.body;
        String fieldInitializers = instanceFieldInitializers(fields);
        if (parent != null) {
            // With no constructor, a derived class passes all its arguments to the parent and then
            // sets its instance fields.
            if (constructor == null) {
                constructorBody = parentVariable + ".apply(this, arguments);"
                    + (fieldInitializers.isEmpty() ? "" : "\n" + fieldInitializers);
            } else {
                // Instance fields of a derived class go right after the first `super(...)` call,
                // so they run after the parent constructor; if there are fields and no such call,
                // the whole class is kept.
                SuperReplacement superResult = replaceConstructorSuper(constructorBody, parentVariable, fieldInitializers, offset);
                if (!fieldInitializers.isEmpty() && !superResult.insertedFields) {
                    diagnostic(offset, "派生 class " + className + " 的字段无法在 super() 后初始化");
                    return null;
                }
                constructorBody = superResult.code;
            }
        } else {
            // Any `super` word anywhere in a base class body, even inside a method, stops
            // conversion.
            if (containsCodeWord(body, "super")) {
                diagnostic(offset, "非派生 class " + className + " 中出现 super");
                return null;
            }
            // In a base class the field initializers run before the constructor's own statements:
            // `x = 1; constructor() { this.y = this.x; }` gives `this.x = 1;` followed by `this.y
            // = this.x;`.
            if (!fieldInitializers.isEmpty()) {
                constructorBody = fieldInitializers + (constructorBody.isBlank() ? "" : "\n" + constructorBody);
            }
        }

        // The constructor becomes a function named after the class, with its parameters copied as
        // written; defaults and rest are left to transformFunctions.
        result.append(methodIndent).append("function ").append(className).append('(').append(constructorParameters).append(") {\n");
        if (!constructorBody.isBlank()) result.append(indentBlock(constructorBody, methodIndent + "  ")).append('\n');
        result.append(methodIndent).append("}\n");

        if (parent != null) {
            // Instances inherit from the parent prototype. `constructor` is redefined as
            // non-enumerable because defineProperty defaults enumerable to false, and
            // setPrototypeOf, when present, lets static members be inherited from the parent
            // function.
            result.append(methodIndent).append(className).append(".prototype = Object.create(").append(parentVariable).append(".prototype);\n")
                .append(methodIndent).append("Object.defineProperty(").append(className).append(".prototype, 'constructor', {")
                .append(" value: ").append(className).append(", writable: true, configurable: true });\n")
                .append(methodIndent).append("if (Object.setPrototypeOf) Object.setPrototypeOf(").append(className).append(", ").append(parentVariable).append(");\n");
        }

        // Static fields are assigned after the function exists, in declaration order; a field
        // without a value gets `undefined`.
        for (Member field : fields) {
            if (!field.isStatic) continue;
            result.append(methodIndent).append(className).append('.').append(field.name).append(" = ")
                .append(field.value == null ? "undefined" : field.value).append(";\n");
        }

        // Methods become plain assignments on the prototype or, when static, on the constructor;
        // in derived classes their `super` uses are rewritten against `__superN`.
        for (Member method : methods) {
            String owner = method.isStatic ? className : className + ".prototype";
            String methodBody = parent == null ? method.body : replaceSuper(method.body, parentVariable, method.isStatic, offset);
            result.append(methodIndent).append(owner).append('.').append(method.name).append(" = function(")
                .append(method.params).append(") {\n")
                .append(indentBlock(methodBody, methodIndent + "  ")).append('\n')
                .append(methodIndent).append("};\n");
        }

        // Each accessor pair becomes one configurable, non-enumerable defineProperty call; the
        // flags line follows the comma after the last function, so the descriptor is well-formed
        // with one accessor or both.
        for (Accessors accessors : accessorMap.values()) {
            String owner = accessors.isStatic ? className : className + ".prototype";
            result.append(methodIndent).append("Object.defineProperty(").append(owner).append(", '").append(accessors.name).append("', {\n");
            if (accessors.getter != null) {
                String getterBody = parent == null ? accessors.getter.body : replaceSuper(accessors.getter.body, parentVariable, accessors.isStatic, offset);
                result.append(methodIndent).append("  get: function() {\n")
                    .append(indentBlock(getterBody, methodIndent + "    ")).append("\n")
                    .append(methodIndent).append("  },\n");
            }
            if (accessors.setter != null) {
                String setterBody = parent == null ? accessors.setter.body : replaceSuper(accessors.setter.body, parentVariable, accessors.isStatic, offset);
                result.append(methodIndent).append("  set: function(").append(accessors.setter.params).append(") {\n")
                    .append(indentBlock(setterBody, methodIndent + "    ")).append("\n")
                    .append(methodIndent).append("  },\n");
            }
            result.append(methodIndent).append("  configurable: true, enumerable: false\n")
                .append(methodIndent).append("});\n");
        }

        // Closes the wrapper and passes the parent expression text as its only argument.
        if (parent != null) {
            result.append(methodIndent).append("return ").append(className).append(";\n})(").append(parent).append(");");
        }
        return new Conversion(result.toString());
    }

    /**
     * Reads the class body as a sequence of members, each optionally prefixed by `static` and then
     * by `get` or `set`, with a plain identifier as its name. A name followed on the same line by
     * `(` starts a method and anything else starts a field. If any member cannot be read, it
     * returns null, so the caller keeps the whole class.
     */
    private List<Member> parseMembers(String body, int offset) {
        boolean[] code = JsLexical.codeMask(body);
        List<Member> members = new ArrayList<>();
        int cursor = 0;
        while ((cursor = JsLexical.skipTrivia(body, cursor)) < body.length()) {
            boolean isStatic = false;
            if (JsLexical.keywordAt(body, code, cursor, "static")) {
                isStatic = true;
                cursor = JsLexical.skipTrivia(body, cursor + "static".length());
            }
            Kind accessor = null;
            if (JsLexical.keywordAt(body, code, cursor, "get")) {
                accessor = Kind.GETTER;
                cursor = JsLexical.skipTrivia(body, cursor + "get".length());
            } else if (JsLexical.keywordAt(body, code, cursor, "set")) {
                accessor = Kind.SETTER;
                cursor = JsLexical.skipTrivia(body, cursor + "set".length());
            }
            // Keys such as `[expr]` or quoted strings give an empty name and abort the class.
            int nameEnd = JsLexical.identifierEnd(body, cursor);
            if (nameEnd == cursor) {
                diagnostic(offset + cursor, "无法识别的 class 成员，已保留整个 class");
                return null;
            }
            String name = body.substring(cursor, nameEnd);
            // Only spaces and tabs may sit between a member name and `(`; a name that ends its
            // line therefore never starts a method and goes down the field path.
            int afterName = skipHorizontalWhitespace(body, nameEnd);
            if (afterName >= body.length() || body.charAt(afterName) != '(') {
                if (accessor != null || name.equals("constructor")) {
                    diagnostic(offset + cursor, "无法识别的 class 成员 " + name);
                    return null;
                }
                // A field ends at a top-level `;`, at a line break accepted by
                // findTopLevelSemicolon, or at the end of the body; the text between the name and
                // that end must be empty or `= expression`.
                int semicolon = findTopLevelSemicolon(body, code, afterName);
                if (semicolon < 0) semicolon = body.length();
                String tail = body.substring(afterName, semicolon).trim();
                String fieldValue = null;
                if (!tail.isEmpty()) {
                    if (!tail.startsWith("=")) {
                        diagnostic(offset + cursor, "无法识别的 class 字段 " + name);
                        return null;
                    }
                    fieldValue = tail.substring(1).trim();
                    if (fieldValue.isEmpty()) {
                        diagnostic(offset + cursor, "class 字段 " + name + " 缺少初始化表达式");
                        return null;
                    }
                }
                // FIELD members have empty params and body; value is null for a bare declaration.
                members.add(new Member(Kind.FIELD, name, "", "", fieldValue, isStatic));
                cursor = semicolon + 1;
                continue;
            }

            // A method needs a matched parameter list followed, after trivia, by a body in braces.
            int parameterClose = JsLexical.matching(body, code, afterName);
            int methodBodyStart = parameterClose < 0 ? -1 : JsLexical.skipTrivia(body, parameterClose + 1);
            if (parameterClose < 0 || methodBodyStart >= body.length() || body.charAt(methodBodyStart) != '{') {
                diagnostic(offset + cursor, "class 方法 " + name + " 的参数或方法体未闭合");
                return null;
            }
            int methodBodyClose = JsLexical.matching(body, code, methodBodyStart);
            if (methodBodyClose < 0) {
                diagnostic(offset + cursor, "class 方法 " + name + " 的方法体未闭合");
                return null;
            }
            // `get` and `set` prefixes take precedence; otherwise a non-static `constructor` is
            // the constructor, and `static constructor() {}` becomes an ordinary static method
            // named constructor.
            Kind kind = accessor != null ? accessor : name.equals("constructor") && !isStatic ? Kind.CONSTRUCTOR : Kind.METHOD;
            String parameterText = body.substring(afterName + 1, parameterClose).trim();
            // A getter must have no parameters and a setter exactly one plain identifier, so `set
            // x(v = 1)` or `set x({a})` abort the class.
            if ((kind == Kind.GETTER && !parameterText.isEmpty()) || (kind == Kind.SETTER && !singleIdentifierParameter(parameterText))) {
                diagnostic(offset + cursor, "访问器 " + name + " 的参数列表无效");
                return null;
            }
            // params is the trimmed text between the parentheses; body is the text inside the
            // braces, without them.
            members.add(new Member(kind, name, parameterText, body.substring(methodBodyStart + 1, methodBodyClose), null, isStatic));
            cursor = methodBodyClose + 1;
        }
        return members;
    }

    /**
     * Skips only spaces and tabs, so a line break right after a name stays visible to the caller.
     */
    private int skipHorizontalWhitespace(String source, int start) {
        int index = start;
        while (index < source.length() && (source.charAt(index) == ' ' || source.charAt(index) == '\t')) index++;
        return index;
    }

    /**
     * Finds where a field ends: at a `;` outside brackets, or at a line break outside brackets
     * when the text so far is a complete field and the next line starts another member. For `a =
     * 1\n b() {}` it returns the line break; in `a = b +\n c;` the first line ends in `+`, so it
     * returns the `;`. Returns -1 when neither occurs.
     */
    private int findTopLevelSemicolon(String source, boolean[] code, int start) {
        int parentheses = 0;
        int squares = 0;
        int braces = 0;
        for (int index = start; index < source.length(); index++) {
            if (!code[index]) continue;
            switch (source.charAt(index)) {
                case '(' -> parentheses++;
                case ')' -> parentheses--;
                case '[' -> squares++;
                case ']' -> squares--;
                case '{' -> braces++;
                case '}' -> braces--;
                case ';' -> {
                    if (parentheses == 0 && squares == 0 && braces == 0) return index;
                }
                case '\n', '\r' -> {
                    if (parentheses == 0 && squares == 0 && braces == 0
                        && fieldCanEndAt(source, start, index)
                        && looksLikeClassMemberStart(source, index + 1)) {
                        return index;
                    }
                }
                default -> { }
            }
        }
        return -1;
    }

    /**
     * The text from just after the name up to the line break must be empty (a bare field), or `=`
     * followed by a value whose last character is not one that continues onto the next line: `= 1`
     * passes, while `= a ?` and `= x.` do not.
     */
    private boolean fieldCanEndAt(String source, int start, int newline) {
        String statement = source.substring(start, newline).trim();
        if (statement.isEmpty()) return true;
        if (!statement.startsWith("=") || statement.substring(1).trim().isEmpty()) return false;
        char last = statement.charAt(statement.length() - 1);
        return "=,:.?+-*/%&|^!~<>([{".indexOf(last) < 0;
    }

    /**
     * Checks that the next line begins like a member. That is an identifier, optionally after one
     * leading `static`, `get` or `set` word, then spaces or tabs and one of `(`, `=`, `;`, a line
     * break or the end. So `b() {}` and `y = 2` qualify, while `.then(f)` and `+ 1` do not.
     */
    private boolean looksLikeClassMemberStart(String source, int start) {
        int cursor = JsLexical.skipTrivia(source, start);
        if (cursor >= source.length()) return false;
        int nameEnd = JsLexical.identifierEnd(source, cursor);
        if (nameEnd == cursor) return false;
        String name = source.substring(cursor, nameEnd);
        if (name.equals("static") || name.equals("get") || name.equals("set")) {
            cursor = JsLexical.skipTrivia(source, nameEnd);
            nameEnd = JsLexical.identifierEnd(source, cursor);
            if (nameEnd == cursor) return false;
        }
        int after = nameEnd;
        while (after < source.length() && (source.charAt(after) == ' ' || source.charAt(after) == '\t')) after++;
        return after >= source.length()
            || source.charAt(after) == '('
            || source.charAt(after) == '='
            || source.charAt(after) == ';'
            || source.charAt(after) == '\n'
            || source.charAt(after) == '\r';
    }

    /**
     * Produces one `this.name = value;` line per instance field, in declaration order. Static
     * fields are skipped because convertClass assigns them to the constructor. With no instance
     * fields the result is empty, which callers test with isEmpty.
     */
    private String instanceFieldInitializers(List<Member> fields) {
        StringBuilder output = new StringBuilder();
        for (Member field : fields) {
            if (field.isStatic) continue;
            if (!output.isEmpty()) output.append('\n');
            output.append("this.").append(field.name).append(" = ")
                .append(field.value == null ? "undefined" : field.value).append(';');
        }
        return output.toString();
    }

    /**
     * Inserts the field initializers on a new line right after the closing parenthesis of the
     * first `super(...)`, ahead of any `;` that follows it, then rewrites every `super` use.
     * insertedFields is read only when there are initializers, and it is then true exactly when a
     * `super(...)` with a matched closing parenthesis was found.
     */
    private SuperReplacement replaceConstructorSuper(String body, String parent, String fieldInitializers, int offset) {
        boolean[] code = JsLexical.codeMask(body);
        for (int index = 0; index < body.length(); index++) {
            if (!JsLexical.keywordAt(body, code, index, "super")) continue;
            int openParentheses = JsLexical.skipTrivia(body, index + "super".length());
            // `super.m()` and other uses that are not direct calls are passed over here; only a
            // direct call sets the insertion point.
            if (openParentheses >= body.length() || body.charAt(openParentheses) != '(') continue;
            int closeParentheses = JsLexical.matching(body, code, openParentheses);
            if (closeParentheses < 0) break;
            String preparedBody = fieldInitializers.isEmpty()
                ? body
                : body.substring(0, closeParentheses + 1) + "\n" + fieldInitializers + body.substring(closeParentheses + 1);
            return new SuperReplacement(replaceSuper(preparedBody, parent, false, offset), !fieldInitializers.isEmpty());
        }
        return new SuperReplacement(replaceSuper(body, parent, false, offset), fieldInitializers.isEmpty());
    }

    /**
     * Rewrites `super(args)` to `P.call(this, args)` and `super.m(args)` to
     * `P.prototype.m.call(this, args)`, or to `P.m.call(this, args)` in static members, where P is
     * the `__superN` name. For example, `super.draw(x)` in an instance method with P `__super0`
     * becomes `__super0.prototype.draw.call(this, x)`. Other forms get a diagnostic and stay as
     * written; an unmatched parenthesis leaves the use unchanged without one.
     */
    private String replaceSuper(String body, String parent, boolean isStatic, int offset) {
        boolean[] code = JsLexical.codeMask(body);
        StringBuilder output = new StringBuilder();
        int copiedTo = 0;
        for (int index = 0; index < body.length(); index++) {
            if (!JsLexical.keywordAt(body, code, index, "super")) continue;
            int cursor = JsLexical.skipTrivia(body, index + "super".length());
            if (cursor < body.length() && body.charAt(cursor) == '(') {
                int close = JsLexical.matching(body, code, cursor);
                if (close < 0) continue;
                String arguments = body.substring(cursor + 1, close).trim();
                output.append(body, copiedTo, index).append(parent).append(".call(this")
                    .append(arguments.isEmpty() ? "" : ", " + arguments).append(')');
                copiedTo = close + 1;
                index = close;
            } else if (cursor < body.length() && body.charAt(cursor) == '.') {
                int methodStart = JsLexical.skipTrivia(body, cursor + 1);
                int methodEnd = JsLexical.identifierEnd(body, methodStart);
                int call = JsLexical.skipTrivia(body, methodEnd);
                if (methodEnd == methodStart || call >= body.length() || body.charAt(call) != '(') {
                    diagnostic(offset + index, "仅支持 super() 与 super.method(...) 形式");
                    continue;
                }
                int close = JsLexical.matching(body, code, call);
                if (close < 0) continue;
                String arguments = body.substring(call + 1, close).trim();
                output.append(body, copiedTo, index).append(parent).append(isStatic ? "." : ".prototype.")
                    .append(body, methodStart, methodEnd).append(".call(this")
                    .append(arguments.isEmpty() ? "" : ", " + arguments).append(')');
                copiedTo = close + 1;
                index = close;
            } else {
                diagnostic(offset + index, "不支持的 super 用法已原样保留");
            }
        }
        return output.append(body, copiedTo, body.length()).toString();
    }

    /**
     * Finds each `function` head, a generator with `*` or a plain function, named or anonymous,
     * whose parameter list is followed by a body brace. It rewrites default and rest parameters
     * into statements at the top of that body. Scanning goes on inside each body, so nested
     * functions are handled in the same pass; arrow functions are not touched.
     */
    private String transformFunctions(String source) {
        boolean[] code = JsLexical.codeMask(source);
        StringBuilder output = new StringBuilder();
        int copiedTo = 0;
        for (int index = 0; index < source.length(); index++) {
            if (!JsLexical.keywordAt(source, code, index, "function")) continue;
            int cursor = JsLexical.skipTrivia(source, index + "function".length());
            if (cursor < source.length() && source.charAt(cursor) == '*') cursor = JsLexical.skipTrivia(source, cursor + 1);
            // If the next word is an identifier it is the function name and is skipped; for an
            // anonymous function the cursor is already on `(`.
            if (cursor < source.length() && JsLexical.isIdentifier(source.substring(cursor, JsLexical.identifierEnd(source, cursor)))) {
                cursor = JsLexical.skipTrivia(source, JsLexical.identifierEnd(source, cursor));
            }
            if (cursor >= source.length() || source.charAt(cursor) != '(') continue;
            int parametersEnd = JsLexical.matching(source, code, cursor);
            int bodyStart = parametersEnd < 0 ? -1 : JsLexical.skipTrivia(source, parametersEnd + 1);
            if (parametersEnd < 0 || bodyStart >= source.length() || source.charAt(bodyStart) != '{') continue;

            ParameterTransform parameters = transformParameters(source.substring(cursor + 1, parametersEnd), index);
            // Nothing to rewrite, or a rejected list: the head is later copied unchanged.
            if (!parameters.changed) continue;
            // Emits the original text up to and including `(`, the new parameter list, the text
            // from `)` through `{`, and then the prologue on the next line; copying resumes right
            // after `{`.
            output.append(source, copiedTo, cursor + 1).append(parameters.parameters).append(source, parametersEnd, bodyStart + 1);
            if (!parameters.prologue.isEmpty()) output.append('\n').append(parameters.prologue);
            copiedTo = bodyStart + 1;
            index = bodyStart;
        }
        return output.append(source, copiedTo, source.length()).toString();
    }

    /**
     * Splits the list at top-level commas. A rest parameter is removed from the list and rebuilt
     * from `arguments` at its position. A default keeps its name in the list and assigns the value
     * when the argument is `undefined`. For example, `a, b = 2, ...r` gives parameters `a, b`,
     * then `if (b === undefined) b = 2;` and `var r = Array.prototype.slice.call(arguments, 2);`.
     * An unsupported form returns the input unchanged, with changed false, after a diagnostic.
     */
    private ParameterTransform transformParameters(String parameters, int offset) {
        List<JsLexical.Range> parts = JsLexical.splitTopLevel(parameters, 0, parameters.length(), ',');
        List<String> parameterNames = new ArrayList<>();
        StringBuilder prologue = new StringBuilder();
        boolean changed = false;
        boolean restSeen = false;
        for (int index = 0; index < parts.size(); index++) {
            String parameter = parts.get(index).text(parameters).trim();
            // An empty list splits into one empty part, which is ignored.
            if (parameter.isEmpty() && parts.size() == 1) continue;
            if (parameter.startsWith("...")) {
                String restName = parameter.substring(3).trim();
                // The slice position is the rest parameter's index, which equals the number of
                // parameters before it, because it must be last.
                if (!JsLexical.isIdentifier(restName) || index != parts.size() - 1) {
                    diagnostic(offset, "rest 参数必须是参数列表末尾的标识符");
                    return new ParameterTransform(parameters, "", false);
                }
                prologue.append("  var ").append(restName).append(" = ").append(SLICE)
                    .append(".call(arguments, ").append(index).append(");\n");
                changed = true;
                restSeen = true;
                continue;
            }
            int assignment = topLevelEquals(parameter);
            if (assignment >= 0) {
                String name = parameter.substring(0, assignment).trim();
                String defaultValue = parameter.substring(assignment + 1).trim();
                // Destructured targets such as `{a} = {}` are rejected; the default checks run in
                // parameter order, so a later default may use an earlier parameter.
                if (!JsLexical.isIdentifier(name) || defaultValue.isEmpty() || restSeen) {
                    diagnostic(offset, "仅支持标识符形式的默认参数");
                    return new ParameterTransform(parameters, "", false);
                }
                parameterNames.add(name);
                prologue.append("  if (").append(name).append(" === undefined) ").append(name).append(" = ").append(defaultValue).append(";\n");
                changed = true;
            } else {
                // Parameters without a top-level `=`, destructured ones included, are kept as
                // written.
                parameterNames.add(parameter);
            }
        }
        return new ParameterTransform(String.join(", ", parameterNames), prologue.toString(), changed);
    }

    /**
     * Returns the first code `=` outside all brackets, or -1: for `x = a == b` it is the `=` after
     * `x`, and `{a = 1}` alone gives -1.
     */
    private int topLevelEquals(String source) {
        boolean[] code = JsLexical.codeMask(source);
        int parentheses = 0;
        int squares = 0;
        int braces = 0;
        for (int index = 0; index < source.length(); index++) {
            if (!code[index]) continue;
            switch (source.charAt(index)) {
                case '(' -> parentheses++;
                case ')' -> parentheses--;
                case '[' -> squares++;
                case ']' -> squares--;
                case '{' -> braces++;
                case '}' -> braces--;
                case '=' -> {
                    if (parentheses == 0 && squares == 0 && braces == 0) return index;
                }
                default -> { }
            }
        }
        return -1;
    }

    /**
     * Rewrites one object literal at a time and starts over with a fresh code mask, because each
     * replacement shifts offsets. Scanning from the end reaches inner literals before the literals
     * that contain them. Rewritten literals are met again, but convertObject then returns their
     * text unchanged, which the equality test treats as no change, so the loop ends after a pass
     * with no change.
     */
    private String transformObjectLiterals(String source) {
        while (true) {
            boolean changed = false;
            boolean[] code = JsLexical.codeMask(source);
            for (int index = source.length() - 1; index >= 0; index--) {
                if (!code[index] || source.charAt(index) != '{') continue;
                if (!looksLikeObjectLiteral(source, code, index)) continue;
                int close = JsLexical.matching(source, code, index);
                // A brace that opens a parameter pattern, as in `function f({a}) {`, or an
                // assignment target, as in `({a} = o)`, is not a literal, and its shorthand must
                // stay.
                if (close < 0 || isParameterPattern(source, code, index) || isDestructuringPattern(source, code, index, close)) continue;
                String converted = convertObject(source.substring(index + 1, close));
                if (converted == null || converted.equals(source.substring(index, close + 1))) continue;
                source = source.substring(0, index) + converted + source.substring(close + 1);
                changed = true;
                break;
            }
            if (!changed) return source;
        }
    }

    /**
     * Finds the nearest unmatched `(` before the brace and checks that its group contains the
     * brace and is followed by `=>` or `{`, as arrow and function parameters are; `f({a})` is
     * followed by neither, so its brace stays a call argument.
     */
    private boolean isParameterPattern(String source, boolean[] code, int braceStart) {
        int depth = 0;
        int parenthesisOpen = -1;
        for (int index = braceStart - 1; index >= 0; index--) {
            if (!code[index]) continue;
            if (source.charAt(index) == ')') depth++;
            else if (source.charAt(index) == '(') {
                if (depth == 0) {
                    parenthesisOpen = index;
                    break;
                }
                depth--;
            }
        }
        if (parenthesisOpen < 0) return false;
        int close = JsLexical.matching(source, code, parenthesisOpen);
        // matching returns -1 for an unmatched group, which also fails this test.
        if (close < braceStart) return false;
        int after = JsLexical.skipTrivia(source, close + 1);
        return source.startsWith("=>", after) || after < source.length() && source.charAt(after) == '{';
    }

    /**
     * A rest element in a pattern is no spread: `var [a, ...b] = c`, `[a, ...b] = c`, `for (const
     * [a, ...b] of c)` and `function f([a, ...b]) {` are kept.
     */
    private boolean isDestructuringPattern(String source, boolean[] code, int open, int close) {
        // A single `=` after the closing bracket marks an assignment target; `==`, `===` and `=>`
        // do not.
        int after = JsLexical.skipTrivia(source, close + 1);
        if (source.startsWith("=", after) && !source.startsWith("==", after) && !source.startsWith("=>", after)) return true;
        int previous = open - 1;
        while (previous >= 0 && (!code[previous] || Character.isWhitespace(source.charAt(previous)))) previous--;
        // The preceding word is read back over letters only, so a declaration keyword directly
        // before the bracket is recognised.
        int wordStart = previous;
        while (wordStart >= 0 && Character.isLetter(source.charAt(wordStart))) wordStart--;
        String word = source.substring(wordStart + 1, previous + 1);
        if (word.equals("var") || word.equals("let") || word.equals("const")) return true;
        // The last case is an element directly inside a parameter list, between `(` or `,` and `,`
        // or `)`, such as `[a, ...b]` in `(x, [a, ...b]) => x`.
        return previous >= 0 && "(,".indexOf(source.charAt(previous)) >= 0
            && after < source.length() && ",)".indexOf(source.charAt(after)) >= 0 && isParameterPattern(source, code, open);
    }

    /**
     * Decides from the code character before the brace whether the brace starts an expression.
     * Nothing before it, an operator or opener from the list, or the words `return`, `yield` or
     * `case` mean an expression, while `=>` means an arrow body block. Anything else, such as `)`,
     * `;`, `}` or `else`, means a block; characters outside code are skipped.
     */
    private boolean looksLikeObjectLiteral(String source, boolean[] code, int index) {
        int previous = index - 1;
        while (previous >= 0 && (!code[previous] || Character.isWhitespace(source.charAt(previous)))) previous--;
        if (previous < 0) return true;
        char previousCharacter = source.charAt(previous);
        // This is checked before the operator list, so the `>` of `=>` is not read as a
        // comparison.
        if (previousCharacter == '>') {
            int beforeArrow = previous - 1;
            while (beforeArrow >= 0 && Character.isWhitespace(source.charAt(beforeArrow))) beforeArrow--;
            if (beforeArrow >= 0 && source.charAt(beforeArrow) == '=') return false;
        }
        if ("=(:,[!&|?+-*%^~>".indexOf(previousCharacter) >= 0) return true;
        int end = previous + 1;
        while (previous >= 0 && (Character.isLetterOrDigit(source.charAt(previous))
            || source.charAt(previous) == '_' || source.charAt(previous) == '$')) previous--;
        String word = source.substring(previous + 1, end);
        return word.equals("return") || word.equals("yield") || word.equals("case");
    }

    /**
     * Rebuilds a literal from its top-level entries, or returns null when it has a spread and
     * spread is disabled. Runs of plain entries become object chunks between the spread
     * expressions, all merged left to right by `__klAssign`, so later entries win as in the
     * literal: `{a, ...b, c: 1}` becomes `__klAssign({}, {a: a}, b, {c: 1})`. Empty entries, such
     * as after a trailing comma, are dropped.
     */
    private String convertObject(String content) {
        List<JsLexical.Range> parts = JsLexical.splitTopLevel(content, 0, content.length(), ',');
        List<String> properties = new ArrayList<>();
        List<String> spreadSegments = new ArrayList<>();
        boolean changed = false;
        boolean hasSpread = false;
        for (JsLexical.Range range : parts) {
            String property = range.text(content).trim();
            if (property.isEmpty()) continue;
            if (property.startsWith("...")) {
                if (!spreadEnabled) return null;
                hasSpread = true;
                changed = true;
                flushObjectChunk(properties, spreadSegments);
                spreadSegments.add(property.substring(3).trim());
                continue;
            }
            String converted = convertObjectEntry(property);
            changed |= !converted.equals(property);
            properties.add(converted);
        }
        // Unchanged content is returned with its original spacing and commas, so the caller's
        // equality test sees no change.
        if (!changed) return "{" + content + "}";
        if (!hasSpread) return "{" + String.join(", ", properties) + "}";

        flushObjectChunk(properties, spreadSegments);
        needsAssign = true;
        return "__klAssign({}, " + String.join(", ", spreadSegments) + ")";
    }

    /**
     * Moves the pending plain entries into one `{...}` segment and clears them; with none pending
     * it adds nothing, so `{...a, ...b}` gives just `a, b`.
     */
    private void flushObjectChunk(List<String> properties, List<String> segments) {
        if (properties.isEmpty()) return;
        segments.add("{" + String.join(", ", properties) + "}");
        properties.clear();
    }

    /**
     * Rewrites a shorthand `a` to `a: a`, and a method `m(x) { ... }` to `m: function(x) { ... }`
     * only when the body's closing brace ends the entry. Other entries, such as `k: v`, a computed
     * key, `get x() {}` or `async m() {}`, come back unchanged because their first word is not
     * followed by `(`.
     */
    private String convertObjectEntry(String property) {
        if (JsLexical.isIdentifier(property)) return property + ": " + property;
        boolean[] code = JsLexical.codeMask(property);
        int nameEnd = JsLexical.identifierEnd(property, 0);
        int parenthesis = JsLexical.skipTrivia(property, nameEnd);
        if (nameEnd <= 0 || parenthesis >= property.length() || property.charAt(parenthesis) != '(') return property;
        int parenthesisEnd = JsLexical.matching(property, code, parenthesis);
        int body = parenthesisEnd < 0 ? -1 : JsLexical.skipTrivia(property, parenthesisEnd + 1);
        if (parenthesisEnd < 0 || body >= property.length() || property.charAt(body) != '{'
            || JsLexical.matching(property, code, body) != property.length() - 1) return property;
        return property.substring(0, nameEnd) + ": function(" + property.substring(parenthesis + 1, parenthesisEnd) + ") " + property.substring(body);
    }

    /**
     * Both passes produce `[].concat(...)` arrays with no `...` in them, so neither pass rewrites
     * the other's output.
     */
    private String transformSpread(String source) {
        source = transformArraySpread(source);
        source = transformCallSpread(source);
        return source;
    }

    /**
     * Rewrites one array literal with a top-level spread per pass, scanning from the end so inner
     * arrays go first, and restarts with a new mask after each change. Plain items are grouped
     * into array chunks, so concat, which spreads each array argument one level, keeps them as
     * single elements: `[x, ...a, [1]]` becomes `[].concat([x], a, [[1]])`. Empty items are
     * dropped.
     */
    private String transformArraySpread(String source) {
        while (true) {
            boolean changed = false;
            boolean[] code = JsLexical.codeMask(source);
            for (int index = source.length() - 1; index >= 0; index--) {
                if (!code[index] || source.charAt(index) != '[') continue;
                int close = JsLexical.matching(source, code, index);
                if (close < 0 || isDestructuringPattern(source, code, index, close)) continue;
                String content = source.substring(index + 1, close);
                if (!hasTopLevelSpread(content)) continue;
                List<String> segments = new ArrayList<>();
                List<String> literal = new ArrayList<>();
                for (JsLexical.Range range : JsLexical.splitTopLevel(content, 0, content.length(), ',')) {
                    String item = range.text(content).trim();
                    if (item.startsWith("...")) {
                        flushArrayChunk(literal, segments);
                        segments.add(item.substring(3).trim());
                    } else if (!item.isEmpty()) literal.add(item);
                }
                flushArrayChunk(literal, segments);
                String replacement = "[].concat(" + String.join(", ", segments) + ")";
                source = source.substring(0, index) + replacement + source.substring(close + 1);
                changed = true;
                break;
            }
            if (!changed) return source;
        }
    }

    /**
     * Shared by the array and call passes: wraps the pending plain items in one array segment and
     * clears them, adding nothing when none are pending.
     */
    private void flushArrayChunk(List<String> literal, List<String> segments) {
        if (literal.isEmpty()) return;
        segments.add("[" + String.join(", ", literal) + "]");
        literal.clear();
    }

    /**
     * Rewrites one call with a top-level spread argument per pass, scanning from the end and
     * restarting after each change. `new C(...a)` becomes `__klConstruct(C, ...)`. A member call
     * uses `apply`, with the text before the last dot or bracket as `this`: `o.m(1, ...a)` gives
     * `o.m.apply(o, [].concat([1], a))`. Because `apply` repeats the receiver text, a receiver
     * containing a call goes through `__klInvoke`, so it is evaluated once.
     */
    private String transformCallSpread(String source) {
        while (true) {
            boolean changed = false;
            boolean[] code = JsLexical.codeMask(source);
            for (int index = source.length() - 1; index >= 0; index--) {
                if (!code[index] || source.charAt(index) != '(') continue;
                int close = JsLexical.matching(source, code, index);
                if (close < 0) continue;
                String arguments = source.substring(index + 1, close);
                if (!hasTopLevelSpread(arguments)) continue;
                int start = calleeStart(source, code, index);
                // An empty callee, as for the parameters in `(...args) => x`, or a statement
                // keyword means the parentheses are not a call.
                if (start < 0) continue;
                String callee = source.substring(start, index).trim();
                // calleeStart includes a directly preceding `new `, so the callee text tells a
                // construction from a call.
                boolean construct = callee.startsWith("new ");
                if (construct) callee = callee.substring(4).trim();
                String argumentArray = spreadArguments(arguments);
                String replacement;
                if (construct) {
                    needsConstruct = true;
                    replacement = "__klConstruct(" + callee + ", " + argumentArray + ")";
                } else {
                    int dot = lastTopLevelDot(callee);
                    // With no dot or bracket the callee is a bare function and `this` is null:
                    // `f(...a)` becomes `f.apply(null, [].concat(a))`.
                    String receiver = dot < 0 ? "null" : callee.substring(0, dot).trim();
                    if (receiver.contains("(")) {
                        // A receiver that makes a call is evaluated once, by the helper.
                        needsInvoke = true;
                        // The key is the quoted name after a dot or the expression between the
                        // brackets; `get()[k](...a)` gives receiver `get()` and key `k`.
                        String key = callee.charAt(dot) == '.'
                            ? "'" + callee.substring(dot + 1).trim() + "'"
                            : callee.substring(dot + 1, callee.length() - 1);
                        replacement = "__klInvoke(" + receiver + ", " + key + ", " + argumentArray + ")";
                    } else {
                        replacement = callee + ".apply(" + receiver + ", " + argumentArray + ")";
                    }
                }
                source = source.substring(0, start) + replacement + source.substring(close + 1);
                changed = true;
                break;
            }
            if (!changed) return source;
        }
    }

    /**
     * Builds the argument array: `(a, ...b, c)` gives `[].concat([a], b, [c])`, with plain
     * arguments grouped like array items.
     */
    private String spreadArguments(String arguments) {
        List<String> segments = new ArrayList<>();
        List<String> literal = new ArrayList<>();
        for (JsLexical.Range range : JsLexical.splitTopLevel(arguments, 0, arguments.length(), ',')) {
            String argument = range.text(arguments).trim();
            if (argument.startsWith("...")) {
                flushArrayChunk(literal, segments);
                segments.add(argument.substring(3).trim());
            } else if (!argument.isEmpty()) {
                literal.add(argument);
            }
        }
        flushArrayChunk(literal, segments);
        return "[].concat(" + String.join(", ", segments) + ")";
    }

    /**
     * True when a top-level item itself starts with `...`; an item such as `f(...a)` does not
     * count, since it starts with `f`.
     */
    private boolean hasTopLevelSpread(String content) {
        for (JsLexical.Range range : JsLexical.splitTopLevel(content, 0, content.length(), ',')) {
            if (range.text(content).trim().startsWith("...")) return true;
        }
        return false;
    }

    /**
     * This walks back over identifier characters, dots and balanced `[]` or `()` groups, so
     * `a.b[c](x).d(...)` is taken whole, and stops at whitespace outside them unless a dot is next
     * to it, as in a chain broken over lines. Returns -1 for an empty callee or for the keywords
     * listed below.
     */
    private int calleeStart(String source, boolean[] code, int open) {
        int index = open - 1;
        while (index >= 0 && Character.isWhitespace(source.charAt(index))) index--;
        int end = index;
        int squares = 0;
        int parentheses = 0;
        while (index >= 0) {
            if (!code[index]) { index--; continue; }
            char character = source.charAt(index);
            if (character == ']') squares++;
            else if (character == '[') {
                if (squares == 0) break;
                squares--;
            } else if (character == ')') parentheses++;
            else if (character == '(') {
                if (parentheses == 0) break;
                parentheses--;
            } else if (squares == 0 && parentheses == 0 && Character.isWhitespace(character)) {
                // Whitespace is crossed only when a dot sits on either side of it, so `a\n
                // .b(...x)` stays one callee, while in `return f(...x)` the scan stops before `f`.
                int before = index;
                while (before >= 0 && Character.isWhitespace(source.charAt(before))) before--;
                if (source.charAt(index + 1) != '.' && (before < 0 || source.charAt(before) != '.')) break;
                index = before;
                continue;
            } else if (squares == 0 && parentheses == 0
                && !Character.isLetterOrDigit(character) && character != '_' && character != '$'
                && character != '.') break;
            index--;
        }
        int start = index + 1;
        String expression = source.substring(start, end + 1).trim();
        if (expression.isEmpty() || expression.equals("if") || expression.equals("for")
            || expression.equals("while") || expression.equals("switch") || expression.equals("function")) return -1;
        // Exactly the four characters `new ` directly before the callee are taken in, so the whole
        // construction is replaced.
        if (start >= 4 && source.substring(start - 4, start).equals("new ")) start -= 4;
        return start;
    }

    /**
     * For example, `a.b[c.d].m` gives the dot before `m`, so the receiver is `a.b[c.d]`, and
     * `a.b[k]` gives the `[`, so the receiver is `a.b`.
     */
    private int lastTopLevelDot(String callee) {
        // A `[` is returned when it brings the bracket count back to zero outside parentheses,
        // that is, when it opens a trailing index. Dots inside brackets or parentheses are
        // ignored, so `f(a.b)` gives -1 and a null receiver.
        boolean[] code = JsLexical.codeMask(callee);
        int squares = 0;
        int parentheses = 0;
        for (int index = callee.length() - 1; index >= 0; index--) {
            if (!code[index]) continue;
            char character = callee.charAt(index);
            if (character == ']') squares++;
            else if (character == '[') {
                if (--squares == 0 && parentheses == 0) return index;
            } else if (character == ')') parentheses++;
            else if (character == '(') parentheses--;
            else if (character == '.' && squares == 0 && parentheses == 0) return index;
        }
        return -1;
    }

    /**
     * True if keywordAt finds word at any position of source, using the mask of source itself.
     */
    private boolean containsCodeWord(String source, String word) {
        boolean[] code = JsLexical.codeMask(source);
        for (int index = 0; index < source.length(); index++) {
            if (JsLexical.keywordAt(source, code, index, word)) return true;
        }
        return false;
    }

    /**
     * The setter parameter text must be one identifier after trimming, so defaults and patterns
     * fail.
     */
    private boolean singleIdentifierParameter(String parameters) {
        return JsLexical.isIdentifier(parameters.trim());
    }

    /**
     * A blank body yields just the indent. Otherwise, line endings become `\n` and every line gets
     * the indent, except lines that continue a string or template literal.
     */
    private String indentBlock(String source, String indent) {
        if (source.isBlank()) return indent;
        // Stripping removes leading and trailing blank lines, so the first line takes the indent
        // the builder starts with.
        String normalized = source.strip().replace("\r\n", "\n");
        // The mask is computed on the normalized text because replacing `\r\n` shifts every later
        // offset.
        boolean[] code = JsLexical.codeMask(normalized);
        StringBuilder output = new StringBuilder(indent);
        for (int index = 0; index < normalized.length(); index++) {
            output.append(normalized.charAt(index));
            if (code[index] && normalized.charAt(index) == '\n') output.append(indent);
        }
        return output.toString();
    }

    /**
     * Every diagnostic here has ERROR severity; offset is whatever position the caller passes.
     */
    private void diagnostic(int offset, String message) {
        diagnostics.add(new TransformDiagnostic(TransformDiagnostic.Severity.ERROR, offset, message));
    }

    /**
     * Member kinds assigned by parseMembers; convertClass merges GETTER and SETTER members per
     * name.
     */
    private enum Kind { CONSTRUCTOR, FIELD, METHOD, GETTER, SETTER }
    /**
     * params and body are the raw text inside the parentheses and braces; value is a field's
     * initializer text or null; for FIELD, params and body are empty.
     */
    private record Member(Kind kind, String name, String params, String body, String value, boolean isStatic) { }
    /**
     * Output text of one converted class; convertClass returns null instead when conversion fails.
     */
    private record Conversion(String code) { }
    /**
     * code is the constructor body with initializers inserted and `super` rewritten.
     */
    private record SuperReplacement(String code, boolean insertedFields) { }
    /**
     * parameters is the new list text and prologue the statements for the start of the body;
     * changed false means the head is copied as it was.
     */
    private record ParameterTransform(String parameters, String prologue, boolean changed) { }

    /**
     * Gathers the getter and setter of one name and staticness so that both go into one
     * descriptor; either may stay null.
     */
    private static final class Accessors {
        private final String name;
        private final boolean isStatic;
        private Member getter;
        private Member setter;

        private Accessors(String name, boolean isStatic) {
            this.name = name;
            this.isStatic = isStatic;
        }
    }
}
