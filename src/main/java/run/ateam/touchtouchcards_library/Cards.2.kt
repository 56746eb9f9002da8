package run.ateam.touchtouchcards_library

const val INSERT_JSON = "insert.json"
