# Makes the R class of an AAR library from its R.txt ("int <type> <name> <value>" and
# "int[] styleable <name> { ... }"), as Android's build does for library resources.
{ type = $2; line = "        public static " $1 " " $3 " = " ($1 == "int[]" ? "new int[] " : "");
  for (i = 4; i <= NF; i++) line = line $i (i < NF ? " " : "");
  body[type] = body[type] line ";\n"; types[type] = 1 }
END {
  print "package " pkg ";\n\npublic final class R {";
  for (t in types) printf "    public static final class %s {\n%s    }\n", t, body[t];
  print "}" }
