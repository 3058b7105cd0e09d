# Prints an R class for package pkg: the symbols named in the AAR R.txt files (later arguments),
# with the values from the app's full R.txt (first argument).
FNR == 1 { file++ }
file == 1 { key = $2 " " $3; val[key] = substr($0, index($0, $4)); next }
{ key = $2 " " $3; if ((key in val) && !(key in done)) { done[key] = 1; n[$2]++; line[$2, n[$2]] = "    public static " ($1 == "int[]" ? "int[] " : "int ") $3 " = " ($1 == "int[]" ? fix(val[key]) : val[key]) ";" } }
function fix(v) { return v }
END {
  print "package " pkg ";\npublic final class R {"
  for (t in n) { print "  public static final class " t " {"; for (i = 1; i <= n[t]; i++) print line[t, i]; print "  }" }
  print "}"
}
