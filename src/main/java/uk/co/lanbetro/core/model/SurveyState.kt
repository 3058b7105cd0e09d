package uk.co.lanbetro.core.model

class SurveyState {
    var answers: MutableMap<String, String> = mutableMapOf()
    var isAvailable = false
    var isSubmitted = false

    companion object {
        fun decode(encodedState: String): SurveyState {
            // "" gives no parts, which means unavailable. A lone status part means available with
            // no answers.
            val parts = encodedState.split(";").filter { !it.isEmpty() }
            var isAvailable = false
            var isSubmitted = false
            val answers = mutableMapOf<String, String>()

            if (parts.size == 1) {
                isAvailable = true;
                isSubmitted = parts[0] == "t"
            } else if (parts.size > 1) {
                isAvailable = true;
                isSubmitted = parts[0] == "t"

                for (i in 1..parts.size-1) {
                    val answerParts = parts[i].split("=")
                    // An entry is kept only if it splits into exactly two parts around "=".
                    if (answerParts.size == 2) {
                        answers[answerParts[0]] = answerParts[1].replace("%3D", "=").replace("%3B", ";").replace("%25", "%")
                    }
                }
            }

            val state = SurveyState()
            state.answers = answers
            state.isAvailable = isAvailable
            state.isSubmitted = isSubmitted
            return state
        }
    }

    fun encode(): String {
        val parts = mutableListOf<String>()
        if (this.isAvailable) {
            // The submission status. If the survey has been submitted this will be "t",
            // otherwise "f"
            parts.add(if (this.isSubmitted) "t" else "f")

            // The answers in format AnswerID=TheAnswer, with "%", ";" and "=" in the answer
            // written as %25, %3B and %3D so that free text survives and answers saved before
            // read the same
            this.answers.forEach {
                parts.add(it.key + "=" + it.value.replace("%", "%25").replace(";", "%3B").replace("=", "%3D"))
            }
        }

        // For example, available and submitted with q1=yes gives "t;q1=yes". Unavailable gives "".
        return parts.joinToString(";")
    }
}
