/* Runs Debian's ffmpeg program for the media stand-ins (FFmpegUtil.c, yimedia.c, FFMuxing.c). */
#ifndef FFMPEG_RUN_H
#define FFMPEG_RUN_H

#include <fcntl.h>
#include <spawn.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* Starts ffmpeg with argv (argv[0] "ffmpeg", NULL-terminated), stdin and stdout on /dev/null and
 * stderr on err_fd (or inherited when err_fd < 0). Returns the pid, or -1. */
static pid_t ffmpeg_spawn(char *const argv[], int err_fd) {
    posix_spawn_file_actions_t actions;
    pid_t pid;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
    if (err_fd >= 0) {
        posix_spawn_file_actions_adddup2(&actions, err_fd, 2);
    }
    if (posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ) != 0) {
        pid = -1;
    }
    posix_spawn_file_actions_destroy(&actions);
    return pid;
}

/* Waits for ffmpeg; returns its exit status, or -1 when it did not exit normally. */
static int ffmpeg_wait(pid_t pid) {
    int status;
    while (waitpid(pid, &status, 0) < 0) {
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

#endif
