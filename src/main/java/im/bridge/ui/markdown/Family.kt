package im.bridge.ui.markdown

/** Семейство языков: задаёт синтаксис комментариев и набор ключевых слов. */
internal enum class Family { C_LIKE, PYTHON, SHELL, SQL, DATA, MARKUP, PLAIN }
