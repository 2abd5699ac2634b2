package app.model2;

public enum TaskState {
	COMPLETED
}
