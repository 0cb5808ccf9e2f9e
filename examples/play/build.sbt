name := "play-example"

version := "1.0"

lazy val root = (project in file(".")).enablePlugins(PlayJava)
