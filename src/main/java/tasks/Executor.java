package tasks;

public interface Executor {
  void execute(Runnable command);
}
