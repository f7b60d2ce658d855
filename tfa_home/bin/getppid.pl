#!/usr/bin/perl
# Prints the process id of the process that runs this script: the TFAMain JVM.
print getppid(), "\n";
